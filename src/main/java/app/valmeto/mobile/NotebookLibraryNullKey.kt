package app.valmeto.mobile

import kotlin.jvm.functions.Function1

/**
 * Ignores its argument and returns null for every item.
 */
object NotebookLibraryNullKey : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
