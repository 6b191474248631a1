/*
 * Pairs the courses an import produced with its error messages.
 */
package app.valmeto.mobile

data class ImportResult(
    val courses: List<Course>,
    val errors: List<String>,
)
