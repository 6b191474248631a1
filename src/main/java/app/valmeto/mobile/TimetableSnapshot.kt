/*
 * Captures only the timetable part of AppData, which is the courses, the deadlines, and the term
 * start and name. applyTo writes exactly those fields back into a copy, so of followed by applyTo
 * restores a saved timetable without touching other data.
 */
package app.valmeto.mobile

import java.time.LocalDate

data class TimetableSnapshot(
    val courses: List<Course>,
    val deadlines: List<Deadline>,
    val termStart: LocalDate,
    val termName: String
) {
    // 只覆盖课表相关字段，其余数据保持不变。
    fun applyTo(data: AppData) = data.copy(
        courses = courses,
        deadlines = deadlines,
        settings = data.settings.copy(termStart = termStart, termName = termName)
    )

    companion object {
        fun of(data: AppData) = TimetableSnapshot(
            data.courses, data.deadlines,
            data.settings.termStart, data.settings.termName
        )
    }
}
