/*
 * Takes index values from a flow, looks each up in items and hands the result to onChanged, adding
 * a haptic tick only while the list is scrolling.
 */
package app.valmeto.mobile

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import kotlinx.coroutines.flow.FlowCollector

/** Reports the selected wheel value and gives haptic feedback while the user scrolls. */
class WheelItemCollector(
    private val onChanged: (Int) -> Unit,
    private val items: List<Int>,
    private val state: LazyListState,
    private val haptics: HapticFeedback,
) : FlowCollector<Int> {

    override suspend fun emit(value: Int) {
        // The emitted value is treated as a position in items, so one outside its range throws.
        onChanged(items[value])
        // Emissions that arrive while the list is at rest stay silent.
        if (state.isScrollInProgress) {
            haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        }
    }
}
