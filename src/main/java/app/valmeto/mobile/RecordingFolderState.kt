/*
 * Holds folders, a note-to-folder map in assignments and a manual note order as an immutable
 * value. Each operation returns a changed copy, and insert reorders a note and then lets move set
 * its folder.
 */
package app.valmeto.mobile

data class RecordingFolderState(
    val folders: List<RecordingFolder> = emptyList(),
    val assignments: Map<String, String> = emptyMap(),
    val order: List<String> = emptyList()
) {
    fun group(
        first: String,
        second: String,
        title: String = recordingCopy("新建文件夹", "New folder")
    ): RecordingFolderState {
        // Rejects grouping a note with itself, a blank or over-80-character title, and a 101st
        // folder.
        require(first != second && title.trim().length in 1..80 && folders.size < 100)
        val folder = RecordingFolder(title = title.trim())
        return copy(
            folders = folders + folder,
            assignments = assignments + (first to folder.id) + (second to folder.id)
        )
    }

    /**
     * Notes in the removed folder become unassigned, but their place in the order is kept.
     */
    fun dissolve(id: String): RecordingFolderState =
        copy(folders = folders.filterNot { it.id == id }, assignments = assignments.filterValues { it != id })

    fun move(note: String, folder: String?): RecordingFolderState {
        if (folder == null) return copy(assignments = assignments - note)
        require(folders.any { it.id == folder })
        return copy(assignments = assignments + (note to folder))
    }

    fun insert(
        note: String,
        parent: String?,
        anchor: String,
        after: Boolean,
        visibleOrder: List<String>
    ): RecordingFolderState {
        require(note != anchor && visibleOrder.contains(anchor) && visibleOrder.contains(note))
        // Keeps the saved order for visible notes, appends newly visible ones and takes out the
        // moved note. For example, order [c,a], visible [a,b,c] and note b give [c,a], and after
        // anchor a this becomes [c,a,b].
        val base = (order.filter(visibleOrder::contains) + visibleOrder).distinct().filterNot { it == note }.toMutableList()
        val index = base.indexOf(anchor)
        require(index >= 0)
        base.add(index + if (after) 1 else 0, note)
        return move(note, parent).copy(order = base)
    }
}
