package im.valmeto.shared

/**
 * termStart keeps the ISO date text that decode has checked.
 */
data class ArchiveRecords(
    val courses: List<CourseRecord>,
    val deadlines: List<DeadlineRecord>,
    val notes: List<NoteRecord>,
    val termStart: String?,
    val termName: String?,
    val weeklyRemarks: Map<String, String>,
    val todos: List<TodoRecord> = emptyList(),
)
