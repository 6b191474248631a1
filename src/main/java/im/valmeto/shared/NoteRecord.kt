/*
 * Immutable row for one note, with summary, key points, action items, transcript, and optional
 * course, date and audio path.
 */
package im.valmeto.shared

data class NoteRecord(
    val id: String,
    val courseId: String?,
    val occurrenceDate: String?,
    val title: String,
    val summary: String,
    val keyPoints: List<String>,
    val actionItems: List<String>,
    val transcript: String,
    val durationSeconds: Int,
    val createdAt: String,
    val audioPath: String?
)
