package app.valmeto.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * Chooses which of [notes] go into a notebook, newest first. [added] holds the ids the notebook
 * already has; [onAdd] takes the chosen notes, and comes from the notebook side - without it (from the
 * recordings library) the chosen notes become the sources of a new notebook named after the first.
 */
@Composable
fun AddRecordingsToNotebookDialog(
    model: ValmetoViewModel,
    notes: List<LessonNote>,
    added: Set<String> = emptySet(),
    onAdd: ((List<LessonNote>) -> Unit)? = null,
    onDismiss: () -> Unit,
) {
    val selected = remember(notes) { mutableStateOf(notes.map { it.id }.toSet() - added) }
    GlassAlertDialog(
        onDismissRequest = onDismiss,
        shape = chatShape,
        title = { Text(AppText.recordingsSelect.get()) },
        text = {
            LazyColumn(Modifier.heightIn(max = 420.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                items(notes.sortedWith(LessonNoteCreatedAtDescending()), key = { it.id }) { note ->
                    val isAdded = note.id in added
                    val checked = isAdded || note.id in selected.value
                    GlassSurface(Modifier.fillMaxWidth().semantics(properties = RecordingSourceStateDescription(checked, isAdded)), onClick = RecordingSourceToggle(isAdded, note, selected)) {
                        RecordingSourceChooserItem(note, isAdded, checked)()
                    }
                }
            }
        },
        confirmButton = {
            TextButton({ (onAdd ?: model::addToNewNotebook)(notes.filter { it.id in selected.value }); onDismiss() }, enabled = selected.value.isNotEmpty()) { Text(AppText.recordingsSelect.get()) }
        },
    )
}

private fun ValmetoViewModel.addToNewNotebook(chosen: List<LessonNote>) {
    val owner = notebookOwner
    runCatching {
        require(owner != "guest") { "请先登录以使用笔记本" }
        notebooks.addRecordings(owner, notebooks.store.create(owner, chosen.first().title.take(80)).id, chosen)
    }.onSuccess { setMessage(notebooks.message) }.onFailure { setMessage(it.message) }
}
