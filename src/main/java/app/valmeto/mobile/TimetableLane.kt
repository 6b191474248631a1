/*
 * Ties a course to a date and a day number, and to one lane out of laneCount.
 */
package app.valmeto.mobile

import java.time.LocalDate

data class TimetableLane(
    val course: Course,
    val date: LocalDate,
    val day: Int,
    val lane: Int,
    val laneCount: Int,
)
