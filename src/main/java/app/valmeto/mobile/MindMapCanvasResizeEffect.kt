package app.valmeto.mobile

import androidx.compose.foundation.layout.BoxWithConstraintsScope

internal class MindMapCanvasResizeEffect(
    private val camera: MindMapCameraState,
    private val scope: BoxWithConstraintsScope,
    orientation: Int,
    private val fitted: MindMapViewport,
) {
    private val orientation = orientation

    /**
     * maxWidth and maxHeight are read on each call, so the camera always gets the current bounds.
     */
    operator fun invoke() =
        camera.resized(scope.maxWidth.value, scope.maxHeight.value, orientation, fitted)
}
