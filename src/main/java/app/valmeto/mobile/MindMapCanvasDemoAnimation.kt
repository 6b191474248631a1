/*
 * Runs a 550 ms camera move for the demo when the onboarding guide is on scene 14, blending from
 * the current viewport to a target. The target is a zoomed-in view for some beats and the fitted
 * view otherwise.
 */
package app.valmeto.mobile

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.ui.geometry.Offset

internal class MindMapCanvasDemoAnimation(
    private val demo: Boolean,
    private val guide: OnboardingTargets?,
    private val fitted: MindMapViewport,
    private val camera: MindMapCameraState,
) {
    suspend operator fun invoke() {
        if (!demo) return
        // The guide must exist and be on scene 14; if not, or if it has no beat, nothing animates.
        val beat = guide
            ?.takeIf { it.scene == 14 }
            ?.beat ?: return
        // Beats 2..4 zoom in on a region of the map; other beats return to the fitted view.
        val target =
            if (beat in 2..4) {
                // For example, a fitted zoom of 2 gives a target zoom of 3.2, and the pan shifts
                // left 80 and up 30.
                MindMapViewport(
                    zoom = fitted.zoom * 1.6f,
                    pan = fitted.pan + Offset(-80f, -30f),
                )
            } else {
                fitted
            }
        // With no current viewport, the move starts from the fitted view.
        val source = camera.viewport ?: fitted
        // Each frame blends zoom and pan linearly by f in 0..1, so f 0.5 from zoom 2 toward 3.2
        // fits zoom 2.6.
        animate(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = tween(durationMillis = 550),
        ) { f: Float, _: Float ->
            camera.fit(
                MindMapViewport(
                    zoom = source.zoom + (target.zoom - source.zoom) * f,
                    pan = source.pan + (target.pan - source.pan) * f,
                ),
            )
        }
    }
}
