/*
 * Reads back the turnId stored by enqueueRecordingInsight, or null if it is missing or unreadable.
 */
package app.valmeto.mobile

internal fun ValmetoViewModel.inputTurnId(task: AiBackgroundTask): String? =
    runCatching { aiWork.input(task).getString("turnId") }.getOrNull()
