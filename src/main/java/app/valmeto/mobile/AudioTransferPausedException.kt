package app.valmeto.mobile

import java.io.IOException

/**
 * Signals that the user paused an audio transfer.
 */
internal class AudioTransferPausedException(cause: Throwable) : IOException("Audio transfer paused", cause)
