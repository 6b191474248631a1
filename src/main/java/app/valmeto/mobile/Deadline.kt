/*
 * Holds one deadline as immutable data whose defaults give a new random id and a due date one day
 * after today.
 */
package app.valmeto.mobile

import im.valmeto.shared.ScheduleRules
import java.time.LocalDate
import java.util.UUID

data class Deadline(
    val id: String = UUID.randomUUID().toString(),
    val title: String = "新截止日",
    val dueDate: LocalDate = LocalDate.now().plusDays(1),
    val dueMinute: Int? = null,
    val details: String = "",
    val courseId: String? = null,
    val color: Int = 0,
    val reminder: Boolean = true,
) {
    /**
     * Runs ScheduleRules.validateDeadline on the shared form and returns its exception message, or
     * null when it returns normally.
     */
    fun error(): String? =
        runCatching { ScheduleRules.validateDeadline(shared()) }.exceptionOrNull()?.message

    /**
     * Falls back to the all-day text when dueMinute is null.
     */
    val timeLabel: String
        get() = dueMinute?.let(::timeText) ?: "全天"
}
