package app.valmeto.mobile

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.TweenSpec
import androidx.compose.animation.core.tween
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sign

/**
 * Interpolates linearly between [start] and [end] for progress in [0, 1].
 * Progress outside that range overshoots along the direction of travel, scaled
 * by at most 24% of the nearer endpoint (at least 1) and never more than the
 * full distance between the endpoints.
 */
fun morphDimension(
    start: Float,
    end: Float,
    progress: Float,
): Float {
    val clamped = progress.coerceIn(0f, 1f)
    val linear = start + (end - start) * clamped
    val overflow = progress - clamped
    // Equal endpoints give sign 0, so no overshoot is added.
    val sign = (end - start).sign
    // Undershoot scales by the start's magnitude, overshoot by the end's. For 0→100 at progress
    // 1.1, bound is 24, giving 100 + 24 × 0.1 = 102.4.
    val bound = max(1f, abs(if (overflow < 0f) start else end)) * 0.24f
    val excess = min(abs(end - start), bound)
    return linear + sign * excess * overflow
}

fun courseMotion(closing: Boolean): TweenSpec<Float> =
    tween(
        durationMillis = if (closing) 450 else 430,
        easing = CubicBezierEasing(0.20f, 0.65f, 0.35f, 1f),
    )
