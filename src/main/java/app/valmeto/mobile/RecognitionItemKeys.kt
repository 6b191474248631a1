/*
 * Turns a list index into the non-null key computed for that entry of items.
 */
package app.valmeto.mobile

internal class RecognitionItemKeys(
    private val key: (Any?) -> Any,
    private val items: List<IndexedValue<AiChatMessage>>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
