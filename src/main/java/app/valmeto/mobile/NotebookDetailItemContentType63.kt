package app.valmeto.mobile

/**
 * Index adapter for content type; index must be within items.
 */
internal class NotebookDetailItemContentType63(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
