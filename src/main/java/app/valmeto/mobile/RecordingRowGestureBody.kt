/*
 * Turns one touch on a recording row into a horizontal swipe, a long-press drag, or nothing. Until
 * the long-press timeout it watches the first pointer: moving past touch slop mostly sideways
 * starts a swipe, while other movement, a lift, a second finger or consumption abandons the
 * gesture. A press held still to the timeout starts a drag on the drag state, tracked in root
 * coordinates and finished in a finally block. Callbacks are read through State so the newest
 * lambdas run.
 */
package app.valmeto.mobile

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.toSize
import kotlin.math.abs

internal suspend fun AwaitPointerEventScope.recordingRowGestureBody(
    canDrag: Boolean,
    dragState: RecordingDragState?,
    note: LessonNote,
    haptic: HapticFeedback,
    onSwipeStartState: State<() -> Unit>,
    onSwipeDeltaState: State<(Float) -> Unit>,
    onSwipeEndedState: State<(Boolean) -> Unit>,
    handleCoordinatesState: MutableState<LayoutCoordinates?>,
    fileStateState: State<RecordingLibrary.FileState?>
) {
    // Not requiring an unconsumed down lets tracking begin even if another handler already
    // consumed the press.
    val down = awaitFirstDown(requireUnconsumed = false)
    var lastChange = down
    var aborted = false
    var swiping = false
    // The block yields true only when the loop breaks before the timeout; null means the finger
    // stayed down within slop until the timeout, the long-press case.
    val timeout = withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) {
        while (true) {
            val event = awaitPointerEvent()
            val change = event.changes.firstOrNull { it.id == down.id }
            if (change == null || !change.pressed || event.changes.count { it.pressed } > 1 || change.isConsumed) {
                aborted = true
                break
            }
            lastChange = change
            val delta = lastChange.position - down.position
            if (delta.getDistance() > viewConfiguration.touchSlop) {
                // Example: an offset of (12, 5) is mostly horizontal, so swiping; (3, 12) is
                // vertical and aborts, leaving the gesture to others.
                swiping = abs(delta.x) > abs(delta.y)
                aborted = !swiping
                break
            }
        }
        true
    }
    if (aborted || swiping) {
        if (swiping) {
            // Claim the horizontal gesture for swipe-to-act. Keep delivering deltas until the
            // finger lifts or a second pointer arrives.
            onSwipeStartState.value.invoke()
            // This first delta covers all movement since the down, including the slop distance;
            // later deltas are per event.
            onSwipeDeltaState.value.invoke(lastChange.position.x - down.position.x)
            lastChange.consume()
            var cancelled = false
            var swipeEvent = awaitPointerEvent()
            while (true) {
                val change = swipeEvent.changes.firstOrNull { it.id == down.id }
                if (change == null || swipeEvent.changes.count { it.pressed } > 1 || change.isConsumed) {
                    cancelled = true
                    break
                }
                // A lift ends the swipe normally, so cancelled stays false.
                if (!change.pressed) break
                onSwipeDeltaState.value.invoke(change.position.x - change.previousPosition.x)
                change.consume()
                swipeEvent = awaitPointerEvent()
            }
            // Report the end of the swipe, whether the finger lifted or the stream was cancelled.
            onSwipeEndedState.value.invoke(cancelled)
        }
        return
    }
    // Dragging needs permission, a drag state and an attached handle, whose coordinates place the
    // row in root space.
    if (
        !canDrag || timeout != null || dragState == null ||
        handleCoordinatesState.value?.isAttached != true
    ) return
    val coordinates = handleCoordinatesState.value!!
    val rowRoot = coordinates.localToRoot(Offset.Zero)
    dragState.start(note, Rect(rowRoot, coordinates.size.toSize()), coordinates.localToRoot(lastChange.position), fileStateState.value)
    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
    var finished = true
    // The finally block runs finish even if the coroutine is cancelled mid-drag.
    try {
        while (true) {
            // The Initial pass lets this handler see and consume moves before descendant handlers.
            val event = awaitPointerEvent(PointerEventPass.Initial)
            val change = event.changes.firstOrNull { it.id == down.id } ?: break
            if (change.isConsumed || event.changes.count { it.pressed } > 1) break
            // A lift passes false to finish; breaks for consumption, a second pointer or
            // detachment pass true.
            if (!change.pressed) {
                change.consume()
                finished = false
                break
            }
            if (!coordinates.isAttached) break
            dragState.move(coordinates.localToRoot(change.position))
            change.consume()
        }
    } finally { dragState.finish(finished) }
}
