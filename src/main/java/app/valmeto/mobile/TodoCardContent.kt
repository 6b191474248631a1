package app.valmeto.mobile

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import im.valmeto.shared.TodoRecord
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.TodoCardContent(
    todo: TodoRecord,
    deleting: MutableState<Boolean>,
    scope: CoroutineScope,
    removal: Animatable<Float, AnimationVector1D>,
    onSave: (AppData) -> Boolean,
    currentData: State<AppData>,
    data: AppData,
) {
    Row(verticalAlignment = Alignment.Top) {
        val handleTodoCompletion = remember(onSave, data, todo) {
            todoCompletionHandler(onSave, data, todo)
        }
        Checkbox(checked = todo.completed, onCheckedChange = handleTodoCompletion)
        Text(todo.title, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
    }
    if (todo.details.isNotBlank()) Text(todo.details)
    // The time is appended only when dueMinute is set. A date alone shows just the date, and no
    // date shows the placeholder text.
    val dueLine = todo.dueDate?.let { date ->
        "$date${todo.dueMinute?.let { " ${timeText(it)}" }.orEmpty()}"
    } ?: "未设置截止日期"
    Text(dueLine, color = muted)
    if (todo.sourceNoteID != null) Text("来自录音总结", color = muted, style = MaterialTheme.typography.labelSmall)
    // Remembered with all captured values as keys, so it never holds stale state or callbacks.
    val handleRemoveAction = remember(deleting, scope, removal, onSave, currentData, todo) {
        todoRemoveAction(deleting, scope, removal, onSave, currentData, todo)
    }
    // Disabled once deleting is true, so a second tap during the animation cannot launch another
    // removal.
    TextButton(handleRemoveAction, enabled = !deleting.value, content = ComposableSingletons.deleteLabel)
}

/** Stores the todo as the box now reads; the list then sorts it among the open or completed ones. */
internal fun todoCompletionHandler(onSave: (AppData) -> Boolean, data: AppData, todo: TodoRecord): (Boolean) -> Unit = { checked ->
    onSave(data.copy(todos = data.todos.map { if (it.id == todo.id) it.copy(completed = checked) else it }))
}

/** Collapses the row, then stores the latest todos without it. */
internal fun todoRemoveAction(
    deleting: MutableState<Boolean>,
    scope: CoroutineScope,
    removal: Animatable<Float, AnimationVector1D>,
    onSave: (AppData) -> Boolean,
    currentData: State<AppData>,
    todo: TodoRecord,
): () -> Unit = {
    deleting.value = true
    scope.launch {
        // animateTo suspends until the animation ends, so the save runs after the row has
        // collapsed.
        removal.animateTo(1f)
        // Reads currentData at save time rather than the snapshot, so edits made during the
        // animation are kept. Every record with this id is dropped.
        onSave(currentData.value.copy(todos = currentData.value.todos.filterNot { it.id == todo.id }))
    }
}
