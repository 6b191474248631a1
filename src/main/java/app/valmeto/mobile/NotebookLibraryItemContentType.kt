/*
 * Maps a list index to a content type by applying contentType to the item there.
 */
package app.valmeto.mobile


class NotebookLibraryItemContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    public override operator fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
