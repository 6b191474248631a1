package app.valmeto.mobile

import java.util.UUID

/**
 * One message of the AI assistant's conversation, with the fields that its callers use
 * (AiChatUpdates): pending while its answer is awaited, taskId the request id of its task.
 */
data class AiChatMessage(
    val fromUser: Boolean,
    val text: String,
    val error: Boolean = false,
    val id: String = UUID.randomUUID().toString(),
    val createdAt: Long = System.currentTimeMillis(),
    val taskId: String? = null,
    val pending: Boolean = false,
)
