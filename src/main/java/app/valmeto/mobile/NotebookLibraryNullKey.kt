/*
 * Function that returns null for every item, whatever its value.
 */
package app.valmeto.mobile


object NotebookLibraryNullKey : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
