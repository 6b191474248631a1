/*
 * Consumes every change in every pointer event for as long as the pointer input scope is active,
 * so the tutorial scene swallows all touches.
 */
package app.valmeto.mobile

import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal val TutorialSceneTouchHandler = PointerInputEventHandler {
    awaitPointerEventScope {
        while (true) {
            awaitPointerEvent().changes.forEach { it.consume() }
        }
    }
}
