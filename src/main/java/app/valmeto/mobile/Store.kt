/*
 * Estimates audio processing time and formats durations in the active app language.
 */
package app.valmeto.mobile

import kotlin.math.ceil
import kotlin.math.roundToInt

fun estimatedAudioProcessingSeconds(audioSeconds: Int) =
    (20 + audioSeconds * 0.09).roundToInt().coerceAtLeast(30)

fun friendlyDuration(seconds: Int): String {
    if (seconds < 60) return if (AppLanguage.english) "$seconds seconds" else "$seconds 秒"
    // Minutes round up, so 61 seconds shows as 2.
    val minutes = ceil(seconds / 60.0).toInt()
    return if (AppLanguage.english) "$minutes minutes" else "$minutes 分钟"
}
