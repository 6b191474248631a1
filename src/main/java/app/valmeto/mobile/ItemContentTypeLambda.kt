package app.valmeto.mobile

/** Maps an item index to the content type of the item at that index. */
private class ItemContentTypeLambda<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * The index must be within items; the list is the one captured at construction.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
