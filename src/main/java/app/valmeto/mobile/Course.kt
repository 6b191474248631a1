package app.valmeto.mobile

import im.valmeto.shared.ScheduleRules
import java.time.LocalDate
import java.util.UUID

/**
 * A weekly course runs on [day] in the term [weeks]; a non-null [date] makes it a single
 * occurrence instead. [start] and [end] are minutes after midnight.
 */
data class Course(
    val id: String = UUID.randomUUID().toString(),
    val name: String = "新课程",
    val day: Int = 1,
    val start: Int = 480,
    val end: Int = 580,
    val color: Int = 0,
    val address: String = "",
    val room: String = "",
    val teacher: String = "",
    val weeks: Set<Int> = (1..16).toSet(),
    val reminder: Boolean = true,
    val date: LocalDate? = null,
    val excluded: Set<LocalDate> = emptySet(),
) {
    /** Address and room, leaving out blank parts. */
    val place: String
        get() = listOf(address, room).filter { it.isNotBlank() }.joinToString(" ")

    /** Length in minutes. */
    val duration: Int
        get() = end - start

    /**
     * Returns the validation failure's message, or null when the shared rules accept this course.
     */
    fun error(): String? =
        runCatching { ScheduleRules.validateCourse(shared()) }.exceptionOrNull()?.message

    /** Every date the course takes place on in the term, sorted, without excluded dates. */
    fun dates(termStart: LocalDate): List<LocalDate> =
        ScheduleRules.dates(shared(), termStart.toString()).map(LocalDate::parse)
}

/** True when two different courses share a date and their times intersect. */
fun overlap(a: Course, b: Course, termStart: LocalDate): Boolean =
    ScheduleRules.overlap(a.shared(), b.shared(), termStart.toString())

/** Key of the remark written for one course on one date. */
fun weeklyRemarkKey(courseId: String, date: LocalDate): String = "$courseId@$date"

/**
 * Edits one occurrence of a weekly course: [oldDate] is excluded from [original], and the edit,
 * if any, becomes a new single-date course on [targetDate].
 */
fun editOccurrence(
    courses: List<Course>,
    original: Course,
    edited: Course?,
    oldDate: LocalDate,
    targetDate: LocalDate,
): List<Course> {
    val rest = courses.map { if (it.id == original.id) it.copy(excluded = it.excluded + oldDate) else it }
    val single = edited?.copy(
        id = UUID.randomUUID().toString(),
        day = targetDate.dayOfWeek.value,
        date = targetDate,
        excluded = emptySet(),
    )
    return rest + listOfNotNull(single)
}
