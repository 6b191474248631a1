/*
 * Maps a list position to a content type by applying contentType to that entry.
 */
package app.valmeto.mobile

class KnowledgeTypeMapper(private val contentType: (IndexedValue<String>) -> Any?, private val items: List<IndexedValue<String>>) : Function1<Int, Any?> {
    override fun invoke(index: Int) = contentType(items[index])
}
