/*
 * Immutable record of one AI task; status starts as "running" and updatedAt defaults to createdAt.
 */
package app.valmeto.mobile

data class AiTaskRecord(
    val id: String,
    val kind: String,
    val title: String,
    val status: String = "running",
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = createdAt,
    val jobId: String? = null,
    val details: String = "",
    val snapshot: String = ""
)
