/*
 * Turns an index into a lazy-list key by applying key to items[index].
 */
package app.valmeto.mobile


class NotebookLibraryItemKey(private val key: Function1<Any?, Any>, private val items: List<Any?>) :
    Function1<Int, Any> {
    public override operator fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }
}
