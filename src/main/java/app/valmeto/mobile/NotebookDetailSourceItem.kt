/*
 * Renders one notebook source as a clickable glass surface that holds the source's row content. A
 * click first clears the view model's message. It then looks up the source's recording among the
 * saved notes, and either opens that recording, sets a notice, or puts the source into the
 * inspection state. The row content gets the busy flag and the removing state.
 */
package app.valmeto.mobile

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

internal class NotebookDetailSourceItem(
    private val items: List<ResearchSource>,
    private val model: ValmetoViewModel,
    private val onOpenRecording: (String) -> Unit,
    private val inspectDelegate: MutableState<ResearchSource?>,
    private val noticeDelegate: MutableState<String?>,
    private val busy: Boolean,
    private val removingDelegate: MutableState<String?>,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The index must fall within items, or the lookup throws.
        val source = items[index]
        // The saved notes are searched when the click happens, not when the row is drawn. The test
        // tag adds the source id to a fixed prefix, so id s1 gives notebook_source_s1.
        GlassSurface(
            onClick = {
                model.clearMessage()
                val recording = model.savedData.notes.firstOrNull { it.id == source.recordingId }
                if (source.kind == SourceKind.RECORDING && recording != null) {
                    // A recording opens only with usable output: a transcript or a summary.
                    // Otherwise only a notice is set.
                    if (recording.transcript.isNotBlank() || recording.summary.isNotBlank()) onOpenRecording(recording.id)
                    else noticeDelegate.value = "这个录音还没整理好，可以先重试整理。"
                } else {
                    // Non-recordings, and recordings no longer in the library, go to inspection.
                    inspectDelegate.value = source
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .testTag("notebook_source_" + source.id),
            shape = chatShape,
            color = surfaceColor,
        ) {
            NotebookDetailSourceContent(
                source = source,
                busy = busy,
                removingDelegate = removingDelegate,
            )
        }
    }
}
