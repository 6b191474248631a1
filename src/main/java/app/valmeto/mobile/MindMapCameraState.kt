/*
 * Holds the mind map's zoom and pan as observable Compose state, alongside the last canvas size
 * and orientation seen. resized takes a fitted viewport once a real size first arrives, keeps the
 * current one when orientation is unchanged, and re-centres the pan after a rotation. fit replaces
 * the viewport outright, and transform applies pinch and drag gestures around a focus point. Saver
 * flattens everything into six values so the camera survives recreation.
 */
package app.valmeto.mobile

import android.content.res.Configuration
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset

class MindMapCameraState(
    initial: MindMapViewport? = null,
    initialWidth: Float = 0f,
    initialHeight: Float = 0f,
    initialOrientation: Int = Configuration.ORIENTATION_UNDEFINED
) {
    /**
     * Only the viewport triggers recomposition; width, height and orientation are plain fields
     * read by resized.
     */
    var viewport by mutableStateOf(initial)
        private set

    var width = initialWidth
        private set
    var height = initialHeight
        private set
    var orientation = initialOrientation
        private set

    fun resized(
        newWidth: Float,
        newHeight: Float,
        newOrientation: Int,
        fitted: MindMapViewport
    ) {
        // Zero or negative sizes, as before layout, change nothing, including the stored size.
        if (newWidth <= 0f || newHeight <= 0f) return
        val current = viewport
        // With screen = (content + pan) * zoom, moving from 1000x2000 to 2000x1000 at zoom 2
        // shifts pan by (1000, -1000) / 4 = (250, -250).
        val next = when {
            current == null -> fitted
            // UNDEFINED means no earlier orientation was recorded, so there is nothing to
            // re-centre against.
            orientation == Configuration.ORIENTATION_UNDEFINED ||
                orientation == newOrientation -> current
            // Keep the same content centred after a rotation.
            else -> current.copy(
                pan = current.pan + Offset(newWidth - width, newHeight - height) /
                    (current.zoom * 2f)
            )
        }
        viewport = next
        width = newWidth
        height = newHeight
        orientation = newOrientation
    }

    fun fit(value: MindMapViewport) {
        viewport = value
    }

    fun transform(
        focus: Offset,
        delta: Offset,
        factor: Float,
        minimumZoom: Float
    ) {
        // Gestures do nothing until a viewport has been set by resized or fit.
        val current = viewport ?: return
        // Zoom 2 with factor 1.5 gives 3, clamped to 2.5; minimumZoom must not exceed 2.5, or
        // coerceIn throws.
        val nextZoom = (current.zoom * factor).coerceIn(minimumZoom, 2.5f)
        // The content point currently under the focus, derived from screen = (content + pan) *
        // zoom.
        val visualCenter = focus / current.zoom - current.pan
        // The new pan keeps that content point under the focus at the new zoom, then adds the drag
        // delta converted to content units.
        viewport = MindMapViewport(
            zoom = nextZoom,
            pan = focus / nextZoom - visualCenter + delta / nextZoom
        )
    }

    companion object {
        /**
         * A zoom of 0 stands for a null viewport, and restore turns it back into null; the restore
         * casts depend on this exact order.
         */
        val Saver: Saver<MindMapCameraState, Any> = listSaver(
            save = {
                listOf(
                    it.viewport?.zoom ?: 0f,
                    it.viewport?.pan?.x ?: 0f,
                    it.viewport?.pan?.y ?: 0f,
                    it.width,
                    it.height,
                    it.orientation
                )
            },
            restore = {
                MindMapCameraState(
                    initial = (it[0] as Float).takeIf { zoom -> zoom > 0f }?.let { zoom ->
                        MindMapViewport(zoom, Offset(it[1] as Float, it[2] as Float))
                    },
                    initialWidth = it[3] as Float,
                    initialHeight = it[4] as Float,
                    initialOrientation = it[5] as Int
                )
            }
        )
    }
}
