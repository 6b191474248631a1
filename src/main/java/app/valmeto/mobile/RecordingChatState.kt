/*
 * Holds one owner's chat state in Compose snapshot state, so composables that read turns,
 * question, readError or loaded recompose whenever one of these properties is reassigned.
 */
package app.valmeto.mobile

import androidx.compose.runtime.mutableStateOf

internal class RecordingChatState(val owner: String) {
    private val turnsState = mutableStateOf<List<NoteInsightTurn>>(emptyList())
    private val questionState = mutableStateOf("")
    private val readErrorState = mutableStateOf(false)
    private val loadedState = mutableStateOf(false)

    /**
     * Replace the whole list to update it; readers are notified only when the new list is not
     * equal to the old one.
     */
    var turns: List<NoteInsightTurn>
        get() = turnsState.value
        set(value) { turnsState.value = value }

    var question: String
        get() = questionState.value
        set(value) { questionState.value = value }

    var readError: Boolean
        get() = readErrorState.value
        set(value) { readErrorState.value = value }

    var loaded: Boolean
        get() = loadedState.value
        set(value) { loadedState.value = value }
}
