/*
 * Builds a pointer handler that watches every gesture before child content does, so a press can
 * close the course preview without also reaching what lies beneath it.
 */
package app.valmeto.mobile

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.changedToDownIgnoreConsumed

// A press outside the open preview (or while it is closing) closes it and
// swallows that gesture until every pointer is lifted.
fun previewShadeHandler(
    previewShade: MutableState<CoursePreviewOverlay?>
): PointerInputEventHandler = PointerInputEventHandler {
    awaitPointerEventScope {
        var consume = false
        while (true) {
            // The Initial pass runs before children, so consuming changes here hides them from
            // those children.
            val event = awaitPointerEvent(PointerEventPass.Initial)
            val down = event.changes.firstOrNull { it.changedToDownIgnoreConsumed() }
            if (down != null) {
                val activePreview = previewShade.value
                if (activePreview != null) {
                    // A press counts as outside when frame().second does not contain its position.
                    if (activePreview.closing() || !activePreview.frame().second.contains(down.position)) {
                        // close is called only once; further presses during closing are still
                        // swallowed.
                        if (!activePreview.closing()) activePreview.close()
                        consume = true
                    }
                }
            }
            if (consume) event.changes.forEach { it.consume() }
            // The flag lasts until no pointer is pressed, so the event that lifts the last finger
            // is still consumed.
            consume = consume && event.changes.any { it.pressed }
        }
    }
}
