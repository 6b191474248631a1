/*
 * Named stages of audio work, from idle through upload, transcription and summary.
 */
package app.valmeto.mobile

internal enum class AudioWorkStage {
    IDLE,
    PREPARING,
    UPLOADING,
    QUEUED,
    TRANSCRIBING,
    SUMMARIZING,
    RECONNECTING,
    PAUSED,
    COMPLETED,
    FAILED,
}
