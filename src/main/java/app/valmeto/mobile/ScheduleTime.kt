package app.valmeto.mobile

import im.valmeto.shared.ScheduleRules
import java.time.LocalDate

/** Minutes after midnight as "HH:mm", e.g. 510 gives "08:30". */
fun timeText(minute: Int): String = ScheduleRules.time(minute)

/** "8:30" or "08：30" gives 510; unreadable text gives null. */
fun parseTime(text: String): Int? = runCatching { ScheduleRules.minute(text.trim()) }.getOrNull()

/** The Monday of the date's week. */
fun monday(date: LocalDate): LocalDate = date.minusDays(date.dayOfWeek.value - 1L)

/** The term week of the date, 1 in the term's first week; 0 or less before it, 0 without a term. */
fun weekNumber(date: LocalDate, termStart: LocalDate?): Int =
    termStart?.let { ScheduleRules.week(date.toString(), it.toString()) } ?: 0

@JvmName("mondayOfWeek")
fun LocalDate.monday(): LocalDate = monday(this)

/**
 * Seven days, or fewer when empty weekends are hidden: Saturday and Sunday are left out while
 * nothing falls on them in the week. Editing always shows the whole week.
 */
fun visibleScheduleDays(data: AppData, week: LocalDate, editing: Boolean): Int {
    if (editing || !data.settings.hideEmptyWeekends) return 7
    fun busy(date: LocalDate) = data.deadlines.any { it.dueDate == date } ||
        data.courses.any { date in it.dates(data.settings.termStart) }
    return when {
        busy(week.plusDays(6)) -> 7
        busy(week.plusDays(5)) -> 6
        else -> 5
    }
}

/**
 * The visible minutes of the week: the settings' range, widened to take in every course of the
 * week.
 */
fun scheduleTimeRange(data: AppData, week: LocalDate): IntRange {
    val days = (0..6).map { week.plusDays(it.toLong()) }
    val courses = data.courses.filter { course -> course.dates(data.settings.termStart).any { it in days } }
    val start = (courses.map { it.start } + data.settings.visibleStart).min()
    val end = (courses.map { it.end } + data.settings.visibleEnd).max()
    return start..end
}
