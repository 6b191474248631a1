package app.valmeto.mobile

import java.security.MessageDigest
import java.util.UUID

/** The hex SHA-256 of a text's UTF-8 bytes. */
fun sha256Text(text: String): String = MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

/** A recognition as the gateway reports it: its job (the task's request id). */
data class AiRecognitionState(val jobId: String)

/**
 * The app's AiRecognitionGateway: a file is recognized as an "image" task of the owner in the AI
 * queue (vm.aiWork), like recognizeImage's pictures; cancel stops a command or image task that is
 * still busy; confirmImport marks the task's history record applied once its preview was applied.
 */
class AiQueueRecognitionGateway(private val vm: ValmetoViewModel, private val owner: String) : AiRecognitionGateway {
    override suspend fun recognize(bytes: ByteArray, mimeType: String, fileName: String) =
        AiRecognitionState(vm.enqueueRecognition(owner, UUID.randomUUID().toString(), bytes, mimeType, fileName).requestId)

    override suspend fun cancel(jobId: String) {
        vm.aiWork.tasks(owner).find { it.requestId == jobId }?.let(vm::cancelTask)
    }

    override suspend fun confirmImport(jobId: String): Boolean {
        val record = vm.aiHistoryStore.tasks(owner).find { it.id == jobId } ?: return false
        vm.saveAiTask(owner, record.copy(status = "applied", updatedAt = System.currentTimeMillis()))
        vm.aiTaskHistory = vm.aiHistoryStore.tasks(owner)
        return true
    }
}
