package app.valmeto.mobile

/**
 * Index adapter for content type; items must match the list shown.
 */
internal class NotebookDetailItemContentType51B(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
