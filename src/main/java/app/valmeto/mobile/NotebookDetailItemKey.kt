package app.valmeto.mobile

/**
 * Turns a per-item key function into an index lookup; index must be in range.
 */
internal class NotebookDetailItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
