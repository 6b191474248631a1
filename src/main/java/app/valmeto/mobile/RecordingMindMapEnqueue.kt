/*
 * Queues a "mindmap" task carrying the encoded note, its id and content digest, reusing any prior
 * task's request id.
 */
package app.valmeto.mobile

import org.json.JSONObject

internal suspend fun ValmetoViewModel.enqueueRecordingMindMap(
    owner: String,
    prior: AiBackgroundTask?,
    note: LessonNote
): AiBackgroundTask =
    aiWork.enqueue(
        owner,
        "mindmap",
        prior?.requestId ?: RecordingLibrary.mapRequestId(appContext, note, owner),
        JSONObject().put("note", NoteExchange.encodeNote(note, false)),
        note.id,
        noteContentDigest(note)
    )
