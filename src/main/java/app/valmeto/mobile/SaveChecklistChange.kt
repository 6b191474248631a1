/*
 * Saves a checklist toggle on the IO dispatcher, then mirrors it into the in-memory checked set.
 * The set changes only after the store write succeeds. A failed write shows a bilingual notice and
 * leaves the set unchanged.
 */
package app.valmeto.mobile

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveChecklistChange(
    checked: Boolean,
    action: String,
    localNotes: RecordingInsightsStore,
    checklistOwner: String,
    note: LessonNote,
    checkedState: MutableState<Set<String>>,
    noticeState: MutableState<String?>
) {
    try {
        withContext(Dispatchers.IO) {
            checkAction(localNotes, checklistOwner, note, action, checked)
        }
    } catch (_: Exception) {
        noticeState.value = recordingCopy(
            zh = "清单暂时未能保存，请重试。",
            en = "Could not save checklist. Please retry."
        )
        return
    }
    try {
        // Plus and minus build a new set, so a repeated action changes nothing: {a} + a stays {a},
        // and {a} - b stays {a}.
        checkedState.value = if (checked) {
            checkedState.value + action
        } else {
            checkedState.value - action
        }
    } catch (_: Exception) {
        noticeState.value = recordingCopy(
            zh = "清单暂时未能保存，请重试。",
            en = "Could not save checklist. Please retry."
        )
    }
}
