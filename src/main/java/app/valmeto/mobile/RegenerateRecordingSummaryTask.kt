package app.valmeto.mobile

// Queues a fresh summary unless a matching task is already pending; a failed one is retried instead.
internal fun ValmetoViewModel.regenerateRecordingSummaryTask(
    owner: String,
    note: LessonNote,
    language: String,
    requirements: String,
    allowCharge: Boolean,
    noteId: String
) {
    // The latest matching task wins; a finished "result" also blocks a new enqueue, so only failed
    // or absent tasks lead to new work.
    val task = aiWork.tasks(owner).lastOrNull {
        it.kind == "resummary" && it.noteId == noteId && it.state in setOf("queued", "running", "retry", "result")
    }
    if (task == null) {
        val request = summaryRequest(note, language, requirements, allowCharge)
        val requestId = request.getString("requestId")
        aiWork.enqueue(owner, "resummary", requestId, request, note.id, noteContentDigest(note))
    } else if (task.state == "retry") {
        aiWork.retry(task)
    }
}
