package app.valmeto.mobile

/**
 * Index adapter for item keys; an out-of-range index throws.
 */
internal class NotebookDetailItemKey51B(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
