/*
 * Chooses the insight turn to run: a new turn for the question, or a retry of an existing turn.
 */
package app.valmeto.mobile

internal fun ValmetoViewModel.resolveInsightTurn(
    retryTurnId: String?,
    owner: String,
    note: LessonNote,
    question: String,
    mayStartNewRequest: Boolean,
    confirmFreshRequest: Boolean
): NoteInsightTurn {
    return if (retryTurnId == null) {
        recordingInsights.create(owner, note, question)
    } else {
        // The question is unused here, and both request flags are passed only on this retry path.
        recordingInsights.retry(
            owner,
            note,
            retryTurnId,
            mayStartNewRequest,
            confirmFreshRequest
        )
    }
}
