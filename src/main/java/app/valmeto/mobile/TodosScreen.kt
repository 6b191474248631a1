/*
 * Shows a to-do screen that lists deadlines and to-dos from the given AppData, or an empty-state
 * prompt when both lists are empty, plus a dialog for adding either kind of entry. The screen
 * never changes data itself: every addition builds a new AppData copy and hands it to onSave,
 * whose Boolean result decides whether the dialog closes. The dialog is anchored to the window
 * bounds of whichever add button opened it, and that button is hidden while the dialog is up.
 * Closing takes two steps: a close request sets closingDialog, and only the dialog's onClosed
 * callback removes it and clears the form.
 */
package app.valmeto.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import im.valmeto.shared.TodoRecord
import im.valmeto.shared.TodoRules

import java.time.LocalDate
import java.util.UUID

@Composable
fun TodosScreen(
    data: AppData,
    onBack: () -> Unit,
    onSave: (AppData) -> Boolean,
    onAI: () -> Unit = {},
    onRecordings: () -> Unit = {}
) {
    var showDialog by remember { mutableStateOf(false) }
    // Set when a close is requested but the dialog is still composed; it stays true until onClosed
    // runs, and it disables Save meanwhile.
    var closingDialog by remember { mutableStateOf(false) }
    // Holds a copy of whichever button's bounds were current at click time, so the dialog's anchor
    // does not change if that button moves later.
    var triggerBounds by remember { mutableStateOf<Rect?>(null) }
    var startButtonBounds by remember { mutableStateOf<Rect?>(null) }
    var fabBounds by remember { mutableStateOf<Rect?>(null) }
    val scope = rememberCoroutineScope()
    val currentData = rememberUpdatedState(data)
    var isDeadline by remember { mutableStateOf(false) }
    var title by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }
    var due by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    Column(Modifier.fillMaxSize()) {
        ScreenHeading("待办", onBack) {
            TextButton(
                onClick = {
                    triggerBounds = fabBounds
                    closingDialog = false
                    showDialog = true
                },
                modifier = Modifier
                    .onGloballyPositioned { fabBounds = it.boundsInWindow() }
                    .graphicsLayer {
                        // 对话框显示期间原地隐藏触发按钮，布局保持不变
                        alpha = if (showDialog) 0f else 1f
                    }
            ) { ComposableSingletons.addLabel(this) }
        }
        // The empty state shows only when both lists are empty; if either has entries, the list
        // branch runs and an empty list just adds no items.
        if (data.todos.isEmpty() && data.deadlines.isEmpty()) {
            Column(
                Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                GlassButton(
                    onClick = {
                        triggerBounds = startButtonBounds
                        closingDialog = false
                        showDialog = true
                    },
                    modifier = Modifier
                        .size(76.dp)
                        .onGloballyPositioned { startButtonBounds = it.boundsInWindow() }
                        .graphicsLayer {
                            // Same as the header button: it goes invisible in place, so its
                            // recorded bounds stay valid as the dialog's anchor.
                            alpha = if (showDialog) 0f else 1f
                        }
                        .testTag("todo.add"),
                    shape = CircleShape,
                    content = ComposableSingletons.plusLabel
                )
                Spacer(Modifier.height(20.dp))
                Text("添加待办或截止日", color = muted)
                TextButton(onClick = onAI, content = ComposableSingletons.addFromAiLabel)
                TextButton(onClick = onRecordings, content = ComposableSingletons.addFromRecordingLabel)
            }
        } else {
            val todos = data.todos.sortedWith(TodoCompletedComparator().thenByDueDate())
            // Built from the sorted list, so index it below refers to the same entry as the key
            // lambda.
            val todoItem = TodoRowItem(todos, scope, onSave, currentData, data)
            LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 20.dp, top = 12.dp, end = 20.dp, bottom = 120.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // The "deadline-" prefix keeps these keys apart from to-do ids in the same
                // LazyColumn, where a duplicate key is not allowed.
                items(data.deadlines.size, key = { "deadline-${data.deadlines[it].id}" }) { DeadlineItem(data.deadlines, it) }
                items(todos.size, key = { todos[it].id }) { todoItem(this, it) }
            }
        }
    }
    // Form fields are remembered outside the dialog, so typed text survives recomposition until
    // onClosed clears it.
    if (showDialog) {
        TaskComposerDialog(
            anchor = triggerBounds,
            closing = closingDialog,
            onClose = { closingDialog = true },
            onClosed = {
                showDialog = false
                closingDialog = false
                title = ""
                note = ""
                due = ""
                error = null
            }
        ) {
            Text("添加待办", style = MaterialTheme.typography.titleLarge)
            Row {
                FilterChip(selected = !isDeadline, onClick = { isDeadline = false }, label = ComposableSingletons.todoLabel)
                Spacer(Modifier.width(8.dp))
                FilterChip(selected = isDeadline, onClick = { isDeadline = true }, label = ComposableSingletons.dueDateLabel)
            }
            OutlinedTextField(title, { title = it }, label = ComposableSingletons.titleLabel)
            OutlinedTextField(note, { note = it }, label = ComposableSingletons.detailsLabel)
            OutlinedTextField(due, { due = it }, placeholder = ComposableSingletons.dueDatePlaceholder)
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            TextButton(onClick = {
                runCatching {
                    if (isDeadline) {
                        // A blank or whitespace-only title stops the deadline here before the date
                        // is parsed.
                        require(title.isNotBlank()) { "请填写标题" }
                        val deadline = Deadline(
                            title = title.trim(),
                            dueDate = LocalDate.parse(due.trim()),
                            details = note.trim()
                        )
                        // If onSave returns false, the dialog stays open with the input kept, so
                        // the user can try again.
                        if (onSave(data.copy(deadlines = data.deadlines + deadline))) closingDialog = true
                    } else {
                        val todo = TodoRecord(
                            id = UUID.randomUUID().toString(),
                            title = title.trim(),
                            details = note.trim(),
                            dueDate = due.trim().ifBlank { null },
                            dueMinute = null,
                            completed = false,
                            sourceNoteID = null
                        )
                        TodoRules.validate(todo)
                        if (onSave(data.copy(todos = data.todos + todo))) closingDialog = true
                    }
                }.onFailure { error = it.message }
            }, enabled = !closingDialog, content = ComposableSingletons.saveLabel)
            // Cancel only requests the close; the fields are reset later in onClosed, the same way
            // as after a save.
            TextButton(onClick = { closingDialog = true }, content = ComposableSingletons.cancelLabel)
        }
    }
}
