package app.valmeto.mobile

/**
 * This reads the same list by index as ItemsIndexedKey, so both fail alike out of range.
 */
class ItemsIndexedContentType(
    private val items: List<TableDraft>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The default content type is null for every row; the lookup still checks the index.
        items[index]
        return null
    }
}
