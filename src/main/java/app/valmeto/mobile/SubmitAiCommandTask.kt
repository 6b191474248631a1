/*
 * Builds an AI command request from the typed text, the chat history and a data snapshot, then
 * queues it as a "command" background task for the owner.
 */
package app.valmeto.mobile

import im.valmeto.shared.ScheduleConversation
import org.json.JSONArray
import org.json.JSONObject

internal fun ValmetoViewModel.submitAiCommandTask(
    owner: String,
    history: JSONArray,
    text: String,
    snapshot: AppData,
    requestId: String
): AiBackgroundTask {
    val context = AiImportContext(appContext).read(owner)
    val transcript = JSONArray()
    // Non-blank text from the owner's import context becomes the first user turn, ahead of the
    // history.
    context?.optString("text")?.takeIf(String::isNotBlank)?.let {
        transcript.put(JSONObject().put("role", "user").put("content", it))
    }
    for (index in 0 until history.length()) transcript.put(history.get(index))
    val request = JSONObject()
        .put("command", text)
        .put("history", JSONArray(ScheduleConversation.recentJSON(transcript.toString())))
        .put("scheduleLines", JSONArray(ScheduleExchange.encode(snapshot)))
        .put("snapshot", JSONObject(DataJson.encode(snapshot, false)))
    // A stored context image is attached only when present.
    context?.optJSONObject("contextImage")?.let { request.put("contextImage", it) }
    return aiWork.enqueue(owner, "command", requestId, request)
}
