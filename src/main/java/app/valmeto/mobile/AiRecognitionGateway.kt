/*
 * Suspending calls that recognize file bytes, then cancel or confirm a job.
 */
package app.valmeto.mobile

interface AiRecognitionGateway {
    suspend fun recognize(bytes: ByteArray, mimeType: String, fileName: String): AiRecognitionState
    suspend fun cancel(jobId: String)
    suspend fun confirmImport(jobId: String): Boolean
}
