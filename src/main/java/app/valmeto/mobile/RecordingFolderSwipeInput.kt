/*
 * Drives a folder card's horizontal swipe through shared Compose state: amount holds the live
 * offset in pixels, swiping marks an active drag, and revealed marks the settled open state. A
 * drag starts from the offset that matches the previous revealed state. On release the card
 * settles as revealed only past the threshold, and amount returns to zero.
 */
package app.valmeto.mobile

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp

private class RecordingFolderSwipeInput(
    private val density: Density,
    private val revealed: MutableState<Boolean>,
    private val amount: MutableFloatState,
    private val swiping: MutableState<Boolean>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Offsets are clamped to between minus this limit and zero, so the card moves only left.
        val limit = with(density) { 172.dp.toPx() }
        val threshold = with(density) { 50.dp.toPx() }
        // During a drag, revealed stays false and amount carries the offset; e.g. at density 2.5
        // the threshold is 125px, so ending at -130px reveals and -100px does not. A cancelled
        // drag always closes.
        detectHorizontalDragGestures(
            onDragStart = {
                amount.floatValue = if (revealed.value) -limit else 0f
                revealed.value = false
                swiping.value = true
            },
            onDragEnd = {
                swiping.value = false
                revealed.value = amount.floatValue < -threshold
                amount.floatValue = 0f
            },
            onDragCancel = {
                swiping.value = false
                amount.floatValue = 0f
                revealed.value = false
            },
            onHorizontalDrag = { change, drag ->
                change.consume()
                amount.floatValue = (amount.floatValue + drag).coerceIn(-limit, 0f)
                revealed.value = false
            },
        )
    }
}

/** A folder card's swipe: the card follows the finger and stays revealed past 50dp to the left. */
internal suspend fun PointerInputScope.folderSwipeHandler(
    density: Density,
    revealed: MutableState<Boolean>,
    amount: MutableFloatState,
    swiping: MutableState<Boolean>,
) = with(RecordingFolderSwipeInput(density, revealed, amount, swiping)) { invoke() }
