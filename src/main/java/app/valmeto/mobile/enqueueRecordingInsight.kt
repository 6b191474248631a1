/*
 * Packs a pending insight turn and its note into one JSON input, then queues it as an "insight"
 * task for that note and digest.
 */
package app.valmeto.mobile

import org.json.JSONObject

internal fun ValmetoViewModel.enqueueRecordingInsight(
    owner: String,
    pending: NoteInsightTurn,
    note: LessonNote,
    digest: String
): AiBackgroundTask {
    // The turn's own request id identifies the task, and inputTurnId later reads the stored turnId
    // key back.
    val requestId = pending.requestId
    val input = JSONObject()
        .put("note", NoteExchange.encodeNote(note, false))
        .put("turnId", pending.id)
        .put("question", pending.question)
        .put("history", pending.history)
        .put("turnCreatedAt", pending.createdAt)
        .put("webSearch", pending.webSearch)
    return aiWork.enqueue(owner, "insight", requestId, input, note.id, digest)
}
