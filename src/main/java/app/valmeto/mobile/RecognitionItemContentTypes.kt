/*
 * Maps a list index to the content type of the matching entry in items.
 */
package app.valmeto.mobile

internal class RecognitionItemContentTypes(
    private val contentType: (Any?) -> Any?,
    private val items: List<IndexedValue<AiChatMessage>>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
