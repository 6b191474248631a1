/*
 * Turns pinch and drag gestures into camera transforms, keeping the zoom above a minimum that can
 * change over time.
 */
package app.valmeto.mobile

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class MindMapCanvasGestureHandler(
    private val camera: MindMapCameraState,
    private val density: Float,
    private val gestureMinimum: State<Float>,
) : PointerInputEventHandler {
    /**
     * Centroid and pan arrive in pixels and are divided by density. Zoom is a ratio and passes
     * unchanged. The minimum is read on every event, so changes apply at once.
     */
    override suspend fun PointerInputScope.invoke() =
        detectTransformGestures { centroid, pan, zoom, _ ->
            camera.transform(
                focus = centroid / density,
                delta = pan / density,
                factor = zoom,
                minimumZoom = gestureMinimum.value,
            )
        }
}
