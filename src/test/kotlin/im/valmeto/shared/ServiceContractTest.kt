/*
 * Checks the ServiceContract rules for remote requests: which request-id field each path uses, how
 * long a request stays recoverable, how HTTP statuses and error codes map to failure states, owner
 * checks, and retry backoff.
 */
package im.valmeto.shared

import im.valmeto.shared.ServiceContract as S
import org.junit.Assert.assertEquals
import org.junit.Test

class ServiceContractTest {
    @Test fun queryRecoveryPathsUseClientRequestID() {
        assertEquals(listOf("clientRequestId", "clientRequestId", "requestId"), listOf(S.task, S.recognize, S.summary).map(S::requestIDField))
    }

    @Test fun recoveryWindows() {
        val now = 1_000_000_000_000L; val hour = 3_600_000L
        // task recovers up to 23 hours back and summary up to 168, both exclusive at the limit; up
        // to 300,000 ms in the future is allowed, one more is not.
        val cases = listOf(S.task to -23 * hour + 1, S.task to -23 * hour, S.summary to -168 * hour + 1, S.summary to -168 * hour, S.summary to 300_000L, S.task to 300_001L)
        assertEquals(listOf(true, false, true, false, true, false), cases.map { (path, offset) -> S.recoverable(path, now + offset, now) })
    }

    @Test fun httpStatusToFailureState() {
        val statuses = listOf(400, 401, 402, 404, 409, 410, 413, 418, 422, 429, 503)
        assertEquals(
            listOf("needs_input", "failed", "failed", "expired", "failed", "expired", "failed", "failed", "needs_input", "interrupted", "interrupted"),
            statuses.map { S.failureState(S.httpFailureCode(it)) },
        )
        assertEquals(listOf("failed", "failed", "expired", "interrupted"), listOf("NOTE_CONTENT_MISMATCH", "UPLOAD_FAILED", "TASK_EXPIRED", "NETWORK").map(S::failureState))
        assertEquals(listOf(true, false), listOf("needs_input", "running").map(S::terminal))
    }

    @Test fun ownershipChecks() {
        // The owner must be non-empty and all three values equal; a null third value fails.
        assertEquals(listOf(true, false, false), listOf(Triple("u", "u", "u"), Triple("", "", ""), Triple("u", "u", null)).map { S.ownerMatches(it.first, it.second, it.third) })
        // Audio resumes only when the flag is false and the id is non-null.
        assertEquals(listOf(true, false, false), listOf(false to "u", true to "u", false to null).map { S.canResumeAudio(it.first, it.second, it.second) })
    }

    @Test fun retryDelayDoublesUpToOneMinute() {
        // 2000 ms for attempts 0 and 1, then doubling, 2000·2^(n−1), so attempt 5 waits 32,000 and
        // 6 reaches the 60,000 cap.
        assertEquals(listOf(2000L, 2000L, 4000L, 32_000L, 60_000L, 60_000L), listOf(0, 1, 2, 5, 6, 100).map(S::retryDelayMillis))
    }
}
