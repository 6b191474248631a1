/*
 * Fetches a background AI task's result as JSON from aiWork.
 */
package app.valmeto.mobile

import org.json.JSONObject

internal suspend fun ValmetoViewModel.fetchAiTaskResult(task: AiBackgroundTask): JSONObject =
    aiWork.result(task)
