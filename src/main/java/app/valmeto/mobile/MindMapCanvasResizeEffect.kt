/*
 * Tells the camera about the canvas size and orientation, with the fitted viewport as its
 * reference.
 */
package app.valmeto.mobile

import androidx.compose.foundation.layout.BoxWithConstraintsScope

internal class MindMapCanvasResizeEffect(
    private val camera: MindMapCameraState,
    private val scope: BoxWithConstraintsScope,
    private val orientation: Int,
    private val fitted: MindMapViewport,
) {
    /**
     * Passes the maximum width and height in dp.
     */
    operator fun invoke() =
        camera.resized(scope.maxWidth.value, scope.maxHeight.value, orientation, fitted)
}
