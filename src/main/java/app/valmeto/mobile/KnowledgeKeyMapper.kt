/*
 * Maps a list position to a key by applying key to that entry.
 */
package app.valmeto.mobile

class KnowledgeKeyMapper(private val key: (IndexedValue<String>) -> Any, private val items: List<IndexedValue<String>>) : Function1<Int, Any> {
    override fun invoke(index: Int) = key(items[index])
}
