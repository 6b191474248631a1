/*
 * Edits all courses at once as a table of TableDraft rows held in local state. Each structural
 * change goes through change, which pushes the previous rows onto the past stack. step moves
 * snapshots between past and future for undo and redo. Cell edits and the time dialog go through
 * updateRow with the same stacks. save turns each row into a course with course(), writes the
 * result through the view model, and then either leaves the screen or lists the invalid rows.
 * TimeWheel is the five-minute time picker that the row dialog opens.
 */
package app.valmeto.mobile

import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.drop

/**
 * The table editor: one row of cells per course. Saving stores every valid row (rows deleted here
 * leave the timetable) and keeps the invalid ones on screen with their row numbers.
 */
@Composable
fun BatchScreen(vm: ValmetoViewModel, onBack: () -> Unit) {
    // Each draft keeps its source course. That source's id keys the list, the selection and the
    // dialog's lookup, so ids must stay unique among rows, because a lazy list rejects duplicate
    // keys.
    val rows = remember { mutableStateOf(vm.data.courses.map { TableDraft(it) }) }
    // Holds source ids, which the delete button matches against each row.
    val selected = remember { mutableStateOf(setOf<String>()) }
    val lastField = remember { mutableStateOf<String?>(null) }
    val lastEdit = remember { mutableLongStateOf(0L) }
    // Undo and redo stacks of earlier row lists, newest last; step casts an entry back to
    // List<TableDraft>.
    val past = remember { mutableStateOf(listOf<Any>()) }
    val future = remember { mutableStateOf(listOf<Any>()) }
    val error = remember { mutableStateOf<String?>(null) }
    // The row being timed, whether it is the start, and the wheel's starting minute; null hides
    // the dialog.
    val rowTimeWheel = remember { mutableStateOf<Triple<TableDraft, Boolean, Int>?>(null) }
    // Any change made here drops the redo history. E.g. after two undos, adding a row loses both
    // undone states.
    fun change(next: List<TableDraft>) {
        past.value = past.value + listOf(rows.value)
        future.value = emptyList()
        lastField.value = null
        rows.value = next
    }
    fun step(from: MutableState<List<Any>>, to: MutableState<List<Any>>) {
        // With nothing to move, e.g. undo on an empty history, nothing happens. Otherwise the
        // current rows go onto the opposite stack, so the move can be reversed.
        val last = from.value.lastOrNull() ?: return
        to.value = to.value + listOf(rows.value)
        from.value = from.value.dropLast(1)
        lastField.value = null
        @Suppress("UNCHECKED_CAST")
        rows.value = last as List<TableDraft>
    }
    fun save() {
        val drafts = rows.value
        // Zero-based indices of rows whose course() is null; they are shown to the user plus one.
        val invalid = drafts.indices.filter { drafts[it].course() == null }
        // An invalid row keeps the stored course it came from; a new invalid row adds nothing.
        val courses = drafts.mapNotNull { d -> d.course() ?: vm.data.courses.firstOrNull { it.id == d.source.id } }
        // When the view model refuses the save, nothing further happens here: the screen stays and
        // no error is set.
        if (!vm.trySave(vm.data.copy(courses = courses))) return
        vm.setMessage("表格更改已保存")
        // The valid rows are saved either way. With invalid rows the screen stays open and lists
        // them 1-based, e.g. indices 0 and 3 end the message with （1、4）.
        if (invalid.isEmpty()) onBack()
        else error.value = "存在无效行，或结束时间超过 24:00" + invalid.joinToString("、", "（", "）") { "${it + 1}" }
    }
    Column(Modifier.fillMaxSize()) {
        ScreenHeading("表格编辑", onBack) { TextButton(::save) { Text("保存") } }
        Text("横向滑动编辑各列；保存后应用到所有周次。", Modifier.padding(horizontal = 16.dp), color = muted)
        Row(Modifier.horizontalScroll(rememberScrollState()).padding(8.dp), Arrangement.spacedBy(8.dp)) {
            // Undo moves from past to future and redo the reverse; each button is disabled while
            // its source stack is empty.
            GlassOutlinedButton({ step(past, future) }, enabled = past.value.isNotEmpty(), content = ComposableSingletons.undoButtonLabel)
            GlassOutlinedButton({ step(future, past) }, enabled = future.value.isNotEmpty(), content = ComposableSingletons.redoButtonLabel)
            GlassOutlinedButton({ change(rows.value + TableDraft(Course())) }, content = ComposableSingletons.addRowButtonLabel)
            GlassOutlinedButton({
                // Deleting is an ordinary change, so undo brings the rows back; they only leave
                // the timetable on save.
                change(rows.value.filterNot { it.source.id in selected.value })
                selected.value = emptySet()
                vm.setMessage("可用撤销恢复")
            }, enabled = selected.value.isNotEmpty(), content = ComposableSingletons.deleteSelectedButtonContent)
        }
        error.value?.let { Text(it, Modifier.padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.error) }
        Box(Modifier.weight(1f).horizontalScroll(rememberScrollState())) {
            val items = rows.value
            // Rebuilt whenever the rows list is replaced, so the row renderer always works on the
            // current list.
            val row = remember(items) { BatchRowItem(items, selected, rows, lastField, lastEdit, past, future, error, rowTimeWheel) }
            // The fixed 888 dp width lets the table be wider than the screen while the surrounding
            // Box scrolls it sideways.
            LazyColumn(Modifier.width(888.dp)) {
                item(content = ComposableSingletons.courseTableHeader)
                items(items.size, ItemsIndexedKey({ _, d -> d.source.id }, items), ItemsIndexedContentType(items)) { row(this, it) }
            }
        }
    }
    rowTimeWheel.value?.let { (draft, start, minute) ->
        GlassAlertDialog(
            onDismissRequest = { rowTimeWheel.value = null },
            confirmButton = { GlassButton({ rowTimeWheel.value = null }) { Text("完成") } },
            title = { Text(if (start) "开始" else "结束") },
            text = {
                // Each turn of the wheel is written at once; turning it without a pause is one undo step.
                TimeWheel(minute) { value ->
                    val i = rows.value.indexOfFirst { it.source.id == draft.source.id }
                    // The row is looked up again by source id on each turn. Every edit replaces
                    // the drafts in rows.value, so the draft captured when the dialog opened may
                    // be stale.
                    val current = rows.value[i]
                    val next = if (start) current.copy(start = timeText(value)) else current.copy(end = timeText(value))
                    // The field name tells updateRow which column changed.
                    updateRow(current, rows, i, lastField, lastEdit, past, future, error, next, if (start) "start" else "end")
                }
            },
        )
    }
}

/** Times in five-minute steps; the one in the middle of the wheel is the chosen one. */
@Composable
private fun TimeWheel(minute: Int, onChanged: (Int) -> Unit) {
    // 0 to 1440 minutes in steps of 5, 289 entries, so a full day's 1440 can be picked as an end.
    val items = remember { (0..1440 step 5).toList() }
    // The starting minute is rounded down to its step and clamped to the list. E.g. 547 opens at
    // index 109, the entry for 545, and 2000 would clamp to 288.
    val state = rememberLazyListState((minute / 5).coerceIn(items.indices))
    val haptics = LocalHapticFeedback.current
    // drop(1) skips the index present when collection starts, so opening the wheel reports no
    // change. After that, each new first visible index goes to WheelItemCollector.
    LaunchedEffect(state) { snapshotFlow { state.firstVisibleItemIndex }.drop(1).collect(WheelItemCollector(onChanged, items, state, haptics)) }
    // 80 dp of padding above and below a 40 dp row fills the 200 dp height exactly, so even the
    // first and last times can scroll to the middle. Snapping keeps a whole row there.
    LazyColumn(Modifier.height(200.dp), state, PaddingValues(vertical = 80.dp), flingBehavior = rememberSnapFlingBehavior(state)) {
        items(items.size) { Text(timeText(items[it]), Modifier.height(40.dp).padding(horizontal = 24.dp), style = MaterialTheme.typography.titleLarge) }
    }
}
