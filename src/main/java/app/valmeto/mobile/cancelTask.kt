/*
 * Cancels the given background AI task through the view model's aiWork.
 */
package app.valmeto.mobile

internal fun ValmetoViewModel.cancelTask(task: AiBackgroundTask) {
    aiWork.cancel(task)
}
