/*
 * Bundles an import's courses and errors with an optional backup, job id and deadlines.
 */
package app.valmeto.mobile

data class ImportPreview(
    val courses: List<Course>,
    val errors: List<String>,
    val backup: AppData? = null,
    val jobId: String? = null,
    val aiTask: Boolean = false,
    val deadlines: List<Deadline> = emptyList(),
)
