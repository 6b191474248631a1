package app.valmeto.mobile

/** Maps an item index to the key of the item at that index. */
private class ItemKeyLambda<T>(
    private val key: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * The index must be within items; the list is the one captured at construction.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
