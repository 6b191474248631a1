package app.valmeto.mobile

/**
 * Index adapter for item keys; index must be within items.
 */
internal class NotebookDetailItemKey51C(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
