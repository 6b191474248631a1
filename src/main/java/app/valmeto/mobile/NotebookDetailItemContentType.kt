/*
 * Adapts a content-type function that works on items to the index-based form a lazy list asks for.
 */
package app.valmeto.mobile

internal class NotebookDetailItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
