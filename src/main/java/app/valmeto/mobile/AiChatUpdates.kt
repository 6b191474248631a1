/*
 * Merges assistant replies into a chat list: a pending placeholder gives way to its result, and
 * status updates replace or append the message tagged with a request id.
 */
package app.valmeto.mobile

internal fun resolveAiPending(
    messages: List<AiChatMessage>,
    result: AiChatMessage
): List<AiChatMessage> {
    val old = messages.lastOrNull { it.pending }
    // The result takes over the placeholder's id and creation time, keeping its own taskId when
    // set.
    val bound = if (old == null) result else result.copy(
        id = old.id,
        createdAt = old.createdAt,
        taskId = result.taskId ?: old.taskId
    )
    val base = messages.filterNot { it.pending }
    return base + bound
}

internal fun resolveAiTaskStatus(
    messages: List<AiChatMessage>,
    requestId: String,
    text: String,
    error: Boolean,
    legacyActive: Boolean = false
): List<AiChatMessage> {
    // With legacyActive, a pending message lacking a taskId is claimed instead.
    val old = messages.lastOrNull { it.taskId == requestId && !it.fromUser }
        ?: messages.lastOrNull { legacyActive && it.pending && it.taskId == null }
    val next = AiChatMessage(
        fromUser = false,
        text = text,
        error = error,
        id = old?.id ?: "ai-status-$requestId",
        createdAt = old?.createdAt ?: System.currentTimeMillis(),
        taskId = requestId
    )
    return if (old == null) messages + next
    else messages.map { if (it.id == old.id) next else it }
}
