/*
 * Sets the accessibility semantics of a recording source entry. Selected mirrors checked, and the
 * state description comes from recordingCopy, given a Chinese and an English text.
 */
package app.valmeto.mobile

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.stateDescription

internal class RecordingSourceStateDescription(
    private val checked: Boolean,
    private val added: Boolean,
) : Function1<SemanticsPropertyReceiver, Unit> {
    override fun invoke(receiver: SemanticsPropertyReceiver) {
        receiver.selected = checked
        // Added takes precedence over checked: an added source always gets the already-added text
        // even if checked is true, otherwise the text follows checked.
        receiver.stateDescription =
            recordingCopy(
                if (added) {
                    "已加入"
                } else
                    if (checked) {
                        "已选择"
                    } else {
                        "未选择"
                    },
                if (added) {
                    "Already added"
                } else
                    if (checked) {
                        "Selected"
                    } else {
                        "Not selected"
                    },
            )
    }
}
