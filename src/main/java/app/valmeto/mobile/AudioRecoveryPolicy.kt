/*
 * Passes the audio retry delay and resume rule through to the shared service contract, and adds a
 * fifteen-minute active retry window.
 */
package app.valmeto.mobile

import im.valmeto.shared.ServiceContract

object AudioRecoveryPolicy {
    fun retryDelayMillis(attempt: Int): Long = ServiceContract.retryDelayMillis(attempt)
    const val ACTIVE_RETRY_WINDOW_MS = 15 * 60 * 1_000L
    fun canResume(paused: Boolean, expectedOwner: String?, currentOwner: String?) =
        ServiceContract.canResumeAudio(paused, expectedOwner, currentOwner)
}
