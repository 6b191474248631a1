package app.valmeto.mobile

// Maps a list index to the content type of the item at that index
class RecordingItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * An index outside items throws, while a null content type is allowed.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
