package app.valmeto.mobile

// Returns null when no unanswered turn matches the task's request.
internal fun ValmetoViewModel.failUnansweredTurn(owner: String, note: LessonNote, task: AiBackgroundTask): Unit? =
    recordingInsights.turns(owner, note)
        .find { it.requestId == task.requestId && it.answer == null }
        ?.let { recordingInsights.failed(it, task.code) }
