/*
 * Marks a turn failed with the code, returning any thrown error as a Result.
 */
package app.valmeto.mobile

internal fun ValmetoViewModel.markInsightFailed(
    turn: NoteInsightTurn,
    code: String
): Result<Unit> =
    runCatching { recordingInsights.failed(turn, code) }
