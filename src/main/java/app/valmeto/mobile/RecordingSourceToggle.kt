/*
 * Click handler that moves the note's id in or out of the shared selection, ignoring notes already
 * added.
 */
package app.valmeto.mobile

import androidx.compose.runtime.MutableState

internal class RecordingSourceToggle(
    private val added: Boolean,
    private val note: LessonNote,
    private val selected: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        if (!added) {
            // Plus and minus build a new set that replaces the old value, so the MutableState
            // records a change.
            selected.value =
                if (note.id in selected.value) {
                    selected.value - note.id
                } else {
                    selected.value + note.id
                }
        }
    }
}
