/*
 * Lists the background AI tasks aiWork reports for the given owner.
 */
package app.valmeto.mobile

internal suspend fun ValmetoViewModel.fetchAiTasks(owner: String): List<AiBackgroundTask> =
    aiWork.tasks(owner)
