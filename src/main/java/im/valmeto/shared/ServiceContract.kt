/*
 * Holds the service endpoint paths and the rules clients apply around them: which request-id field
 * a path uses, how long a request can be recovered, how HTTP statuses become failure codes, how
 * those codes map to states, and the retry backoff. The output of httpFailureCode feeds
 * failureIsTerminal and failureState.
 */
package im.valmeto.shared

object ServiceContract {
    const val baseURL = "https://service.example/api/v1"
    const val login = "/auth/login"
    const val registerPath = "/auth/register"
    const val refresh = "/auth/refresh"
    const val logout = "/auth/logout"
    const val audioUploads = "/audio/uploads"
    const val insights = "/ai/note-insights"; const val mindmap = "/ai/mindmap"
    const val summary = "/ai/recording-summary"; const val summaryQuote = "/ai/recording-summary/quote"
    const val task = "/ai/task"; const val recognize = "/ai/recognize"

    fun requestIDField(path: String): String = if (path == task || path == recognize) "clientRequestId" else "requestId"
    fun usesQueryRecovery(path: String): Boolean = path == task || path == recognize
    /**
     * A blank expected owner never matches, and both the visible and the persisted owner must
     * equal it.
     */
    fun ownerMatches(expected: String, visible: String?, persisted: String?): Boolean = expected.isNotBlank() && expected == visible && expected == persisted
    fun terminal(state: String): Boolean = state in setOf("cancelled", "applied", "failed", "expired", "needs_input")

    fun recoverable(path: String, createdMillis: Long, nowMillis: Long): Boolean {
        // The window is 23 hours for task and recognize and 7 days otherwise, and its upper bound
        // is exclusive.
        val window = if (usesQueryRecovery(path)) 23 * 3_600_000L else 7 * 86_400_000L
        // Timestamps in the future are tolerated up to five minutes of clock skew.
        return if (createdMillis > nowMillis) createdMillis - nowMillis in 0..300_000L else nowMillis - createdMillis in 0..<window
    }

    fun httpFailureCode(status: Int): String = when (status) {
        // Unlisted statuses below 500, including those below 400, become REQUEST_REJECTED.
        409 -> "REQUEST_CONFLICT"; 410, 404 -> "LOCAL_CACHE_EXPIRED"; 413 -> "INPUT_TOO_LARGE"
        422, 400 -> "INPUT_REQUIRED"; 429 -> "RATE_LIMITED"; 401, 403 -> "AUTH_REQUIRED"; 402 -> "QUOTA_REQUIRED"
        else -> if (status >= 500) "SERVER_UNAVAILABLE" else "REQUEST_REJECTED"
    }

    /**
     * SERVER_UNAVAILABLE and RATE_LIMITED are absent, so they stay retryable.
     */
    fun failureIsTerminal(code: String): Boolean = code in setOf("INPUT_REQUIRED", "AUTH_REQUIRED", "QUOTA_REQUIRED", "REQUEST_CONFLICT", "INPUT_TOO_LARGE", "REQUEST_REJECTED", "failed", "cancelled", "applied", "INSIGHTS_FAILED", "INSIGHTS_EXPIRED", "INSIGHTS_CANCELLED", "MINDMAP_FAILED", "MINDMAP_CANCELLED", "SUMMARY_FAILED", "MODEL_UNAVAILABLE", "NOTE_PROVIDER_FAILED", "LOCAL_CACHE_EXPIRED") || code.endsWith("_CONTENT_MISMATCH") || code.endsWith("_EXPIRED")
    /**
     * The _EXPIRED test runs before the terminal test, so LOCAL_CACHE_EXPIRED becomes "expired".
     * REQUEST_CONFLICT becomes "failed", and RATE_LIMITED becomes "interrupted".
     */
    fun failureState(code: String): String = if (code == "INPUT_REQUIRED") "needs_input" else if (code.endsWith("_EXPIRED")) "expired" else if (failureIsTerminal(code) || code.endsWith("_FAILED")) "failed" else "interrupted"
    fun canResumeAudio(paused: Boolean, expectedOwner: String?, currentOwner: String?): Boolean = !paused && !expectedOwner.isNullOrBlank() && expectedOwner == currentOwner

    /**
     * Attempt 1 waits 2000 ms, attempt 2 waits 4000 ms, and so on up to attempt 5 at 32000 ms.
     * From attempt 6 the 64000 ms result is capped at 60000. Attempts of 0 or less wait 2000 ms.
     */
    fun retryDelayMillis(attempt: Int): Long { val bounded = (attempt - 1).coerceIn(0, 5); return (2000L shl bounded).coerceAtMost(60_000L) }
}
