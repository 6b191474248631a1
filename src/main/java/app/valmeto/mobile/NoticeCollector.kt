/*
 * Flow collector that clears the model's message before showing each emitted notice through the
 * given state, so the two are not displayed together.
 */
package app.valmeto.mobile

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class NoticeCollector(
    private val model: ValmetoViewModel,
    private val noticeState: MutableState<String>
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        model.setMessage(null)
        noticeState.value = value
    }
}
