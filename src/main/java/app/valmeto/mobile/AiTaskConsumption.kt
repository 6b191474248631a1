/*
 * Passes a background AI task to aiWork for consumption.
 */
package app.valmeto.mobile

internal suspend fun ValmetoViewModel.consumeAiTask(task: AiBackgroundTask) {
    aiWork.consume(task)
}
