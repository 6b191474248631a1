/*
 * Pairs a course identifier with a calendar date as one value.
 */
package app.valmeto.mobile

import java.time.LocalDate

data class ModuleSelection(
    val courseId: String,
    val date: LocalDate,
)
