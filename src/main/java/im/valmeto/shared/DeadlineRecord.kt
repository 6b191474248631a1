/*
 * Plain immutable deadline entry; dueMinute and courseId may be null.
 */
package im.valmeto.shared

data class DeadlineRecord(
    val id: String,
    val title: String,
    val dueDate: String,
    val dueMinute: Int?,
    val courseId: String?,
    val details: String,
    val color: Int,
    val reminder: Boolean,
)
