/*
 * One course row. CourseCatalog groups rows by trimmed name, teacher, address and room, and
 * changes them through copy.
 */
package im.valmeto.shared

data class CourseRecord(
    val id: String,
    val name: String,
    val address: String,
    val room: String,
    val teacher: String,
    val day: Int,
    val start: Int,
    val end: Int,
    val weeks: List<Int>,
    val color: Int,
    val date: String?,
    val excluded: List<String>,
    val reminder: Boolean,
)
