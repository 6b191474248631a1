/*
 * Saves an owner's AI task record through aiHistoryStore.
 */
package app.valmeto.mobile

internal suspend fun ValmetoViewModel.saveAiTask(owner: String, record: AiTaskRecord) {
    aiHistoryStore.saveTask(owner, record)
}
