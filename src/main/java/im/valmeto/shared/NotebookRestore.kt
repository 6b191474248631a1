package im.valmeto.shared

/**
 * Merges an incoming notebook non-destructively. A local row wins by id.
 */
object NotebookRestore {
    fun merge(local: List<NoteRecord>, incoming: List<NoteRecord>): List<NoteRecord> {
        val rows = LinkedHashMap<String, NoteRecord>()
        for (record in local) rows[record.id] = record
        // Incoming rows only fill ids missing locally; among duplicate incoming ids, the first
        // wins.
        for (record in incoming) if (!rows.containsKey(record.id)) rows[record.id] = record.copy()
        return rows.values.toList()
    }
}
