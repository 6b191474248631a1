package app.valmeto.mobile

// Maps a list index to the key of the item at that index
class RecordingItemsKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    /**
     * An index outside items throws IndexOutOfBoundsException, and key may not return null.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
