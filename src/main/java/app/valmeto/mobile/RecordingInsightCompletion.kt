/*
 * Parses the response's "answer" object and completes the pending insight turn with it.
 */
package app.valmeto.mobile

import org.json.JSONObject

internal suspend fun ValmetoViewModel.completeRecordingInsight(pending: NoteInsightTurn, response: JSONObject) {
    recordingInsights.complete(pending, NoteInsightAnswer.parse(response.getJSONObject("answer")))
}
