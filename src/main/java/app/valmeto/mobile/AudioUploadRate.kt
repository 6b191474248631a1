/*
 * Works out bytes per second as the gain since a fixed baseline divided by elapsed time.
 * remainingSeconds turns that rate into a rounded-up estimate of time left.
 */
package app.valmeto.mobile

/**
 * Tracks upload throughput from server-acknowledged bytes.
 */
internal class AudioUploadRate {
    private var baselineBytes: Long? = null
    private var baselineMillis = 0L
    private var bytesPerSecondValue = 0L
    val bytesPerSecond: Long get() = bytesPerSecondValue

    fun update(acknowledged: Long, nowMillis: Long): Long {
        val baseline = baselineBytes
        // The first call, or a count below the baseline, resets the baseline and rate to 0.
        if (baseline == null || acknowledged < baseline) {
            baselineBytes = acknowledged
            baselineMillis = nowMillis
            bytesPerSecondValue = 0
            return 0
        }
        val elapsed = nowMillis - baselineMillis
        // Calls within one second keep the old rate. For example, baseline 0 at 0 ms and 500000 at
        // 2000 ms give 250000 B/s.
        if (elapsed >= 1_000L) {
            bytesPerSecondValue = (acknowledged - baseline)
                .times(1_000L)
                .div(elapsed)
                .coerceAtLeast(0)
        }
        return bytesPerSecondValue
    }

    fun remainingSeconds(total: Long, acknowledged: Long): Long? {
        val rate = bytesPerSecondValue.takeIf { it > 0 } ?: return null
        val remaining = (total - acknowledged).coerceAtLeast(0)
        // This is ceiling division, so 1000001 bytes at 250000 B/s gives 5 s.
        return (remaining + rate - 1) / rate
    }
}
