/*
 * Keeps an adaptive upload chunk size starting at 1 MiB, bounded between 256 KiB and 4 MiB.
 */
package app.valmeto.mobile

import kotlin.math.max
import kotlin.math.min

class AdaptiveAudioChunks {
    private var target = 1024 * 1024

    /**
     * The server limit is first clamped to 1 byte to 4 MiB.
     */
    fun limit(serverLimit: Int): Int = min(target, serverLimit.coerceIn(1, 4 * 1024 * 1024))

    fun accepted(bytes: Int, elapsedMillis: Long) {
        when {
            elapsedMillis > 20_000 -> target = max(256 * 1024, target / 2)
            // Doubles only when a full-sized chunk finished within four seconds.
            elapsedMillis in 0..4_000 && bytes >= target -> target = min(4 * 1024 * 1024, target * 2)
        }
    }

    fun interrupted() {
        target = max(256 * 1024, target / 2)
    }
}
