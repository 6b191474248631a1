/*
 * Maps a tap to the node box under it and hands that node to the current select callback.
 */
package app.valmeto.mobile

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class MindMapCanvasTapHandler(
    private val camera: MindMapCameraState,
    private val density: Float,
    private val boxes: List<MindMapBox>,
    private val select: State<(MindMapNode) -> Unit>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() =
        detectTapGestures { offset ->
            val viewport = camera.viewport ?: return@detectTapGestures
            // Turns pixels into content units: a 300 px tap with density 2, zoom 1.5 and pan 20
            // lands at 80.
            val content = offset / (density * viewport.zoom) - viewport.pan
            // The last box drawn is on top, so search from the end.
            boxes.lastOrNull { box ->
                content.x in box.x..(box.x + box.width) &&
                    content.y in box.y..(box.y + box.height)
            }?.let { select.value.invoke(it.node) }
        }
}
