/*
 * Installs loaded AI messages and task history unless the owner has since changed.
 */
package app.valmeto.mobile

internal suspend fun ValmetoViewModel.applyAiHistory(
    owner: String,
    loadedMessages: List<AiChatMessage>,
    loadedTasks: List<AiTaskRecord>
) {
    if (aiHistoryOwner != owner) return
    aiMessageState = loadedMessages
    aiTaskHistory = loadedTasks
}
