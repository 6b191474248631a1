/*
 * Maps a list position to the key function's result for that row.
 */
package app.valmeto.mobile

class ItemsIndexedKey(
    private val key: (Int, TableDraft) -> Any,
    private val items: List<TableDraft>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
