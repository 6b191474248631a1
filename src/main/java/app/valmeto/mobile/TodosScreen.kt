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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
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

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun TodosScreen(
    data: AppData,
    onBack: () -> Unit,
    onSave: (AppData) -> Boolean,
    onAI: () -> Unit = {},
    onRecordings: () -> Unit = {}
) {
    var showDialog by remember { mutableStateOf(false) }
    var closingDialog by remember { mutableStateOf(false) }
    // Taken from whichever button opened the dialog, at the moment of the click.
    var triggerBounds by remember { mutableStateOf<Rect?>(null) }
    var startButtonBounds by remember { mutableStateOf<Rect?>(null) }
    var fabBounds by remember { mutableStateOf<Rect?>(null) }
    val scope = rememberCoroutineScope()
    // Always holds the latest `data`, so item click handlers don't act on an old snapshot.
    val currentData by rememberUpdatedState(data)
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
            ) { Text("＋") }
        }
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
                            // Hidden in place while the dialog is open, the same as the header
                            // button.
                            alpha = if (showDialog) 0f else 1f
                        }
                        .testTag("todo.add"),
                    shape = CircleShape
                ) { Text("＋", style = MaterialTheme.typography.headlineLarge) }
                Spacer(Modifier.height(20.dp))
                Text("添加待办或截止日", color = muted)
                TextButton(onClick = onAI) { Text("AI 智能总结") }
                TextButton(onClick = onRecordings) { Text("录像转写") }
            }
        } else {
            LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 20.dp, top = 12.dp, end = 20.dp, bottom = 120.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                items(
                    items = data.deadlines,
                    key = { "deadline-${it.id}" }
                ) { dl ->
                    GlassCard {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.SpaceBetween,
                            modifier = Modifier
                                .fillMaxWidth()
                                .animateItem()
                        ) {
                            Column(Modifier.weight(1f)) {
                                Text(dl.title)
                                Text("截止 ${dl.dueDate}${if (dl.remark.isBlank()) "" else " · ${dl.remark}"}", color = muted)
                            }
                            // Non-negative deltas get an explicit plus, so 3 shows "+3d" and -2
                            // shows "-2d".
                            Text(if (dl.dayDelta >= 0) "+${dl.dayDelta}d" else "${dl.dayDelta}d")
                        }
                    }
                }
                items(
                    items = data.todos.sortedWith(compareBy<TodoRecord> { it.completed }.thenBy { it.id }),
                    key = { todo -> todo.id }
                ) { todo ->
                    var checked by remember { mutableStateOf(false) }
                    GlassCard {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.SpaceBetween,
                            modifier = Modifier
                                .fillMaxWidth()
                                .animateItem()
                        ) {
                            IconButton(onClick = {
                                checked = true
                                val updatedTodos = currentData.todos.map { it.takeIf { it.id == todo.id }?.copy(completed = true, completedAt = TimeFormats.nowIsoSeconds()) ?: it }
                                val updated = currentData.copy(todos = updatedTodos)
                                scope.launch {
                                    // The pause lets the filled circle show before the save;
                                    // `updated` was already built from the data at click time.
                                    delay(180)
                                    onSave(updated)
                                }
                            }, modifier = Modifier.size(48.dp).testTag("todo.check")) { Text(if (checked || todo.completed) "●" else "○") }
                            Column(Modifier.weight(1f)) {
                                Text(todo.title)
                                if (todo.note.isNotBlank()) Text(todo.note, color = muted)
                                if (!todo.scheduledAt.isNullOrBlank()) Text("计划 ${todo.scheduledAt}", color = muted)
                            }
                            // Deletion saves at once with no delay, and the save result is
                            // ignored.
                            TextButton(
                                onClick = {
                                    val updated = currentData.copy(todos = currentData.todos.filterNot { it.id == todo.id })
                                    onSave(updated)
                                },
                                modifier = Modifier.testTag("todo.delete")
                            ) { Text("删除") }
                        }
                    }
                }
            }
        }
    }
    if (showDialog) {
        TaskComposerDialog(
            triggerBounds = triggerBounds,
            closing = closingDialog,
            onClose = { closingDialog = true },
            onDismissed = {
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
                FilterChip(selected = !isDeadline, onClick = { isDeadline = false }, label = { Text("每日待办") })
                Spacer(Modifier.width(8.dp))
                FilterChip(selected = isDeadline, onClick = { isDeadline = true }, label = { Text("截止日") })
            }
            OutlinedTextField(title, { title = it }, label = { Text("标题") })
            OutlinedTextField(note, { note = it }, label = { Text("备注") })
            OutlinedTextField(due, { due = it }, label = { Text("日期") })
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // Disabled while closing so a second tap can't save twice during the close animation.
            TextButton(onClick = {
                runCatching {
                    if (isDeadline) {
                        require(title.isNotBlank()) { "请填写标题" }
                        // A deadline needs a date in ISO year-month-day form; a blank or free-form
                        // date fails the parse.
                        val dl = Deadline(
                            title = title.trim(),
                            dueDate = LocalDate.parse(due.trim()),
                            remark = note.trim()
                        )
                        // The dialog closes only when the save reports success; otherwise it stays
                        // open with the inputs kept.
                        if (onSave(data.copy(deadlines = data.deadlines + dl))) closingDialog = true
                    } else {
                        val todo = TodoRecord(
                            id = UUID.randomUUID().toString(),
                            title = title.trim(),
                            note = note.trim(),
                            scheduledAt = due.trim().ifBlank { null }
                        )
                        TodoRules.validate(todo)
                        if (onSave(data.copy(todos = data.todos + todo))) closingDialog = true
                    }
                }.onFailure { error = it.message }
            }, enabled = !closingDialog) { Text("确定") }
            TextButton(onClick = { closingDialog = true }) { Text("取消") }
        }
    }
}
