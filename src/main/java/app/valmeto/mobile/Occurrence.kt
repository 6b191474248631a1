/*
 * Pairs a course with a date and turns its start and end minutes into zoned times.
 */
package app.valmeto.mobile

import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime

data class Occurrence(val course: Course, val date: LocalDate) {
    /**
     * A start of 510 gives 08:30 on date.
     */
    fun startAt(zone: ZoneId = ZoneId.systemDefault()): ZonedDateTime =
        date.atStartOfDay().plusMinutes(course.start.toLong()).atZone(zone)

    fun endAt(zone: ZoneId = ZoneId.systemDefault()): ZonedDateTime =
        date.atStartOfDay().plusMinutes(course.end.toLong()).atZone(zone)
}
