package app.valmeto.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewModelScope
import im.valmeto.shared.ScheduleRules
import im.valmeto.shared.WireCodec
import kotlinx.coroutines.launch

/** One course of a preview: what happens to it, when and where it is, and what it was before. */
@Composable
fun PreviewChangeCard(label: String, before: Course?, course: Course, merged: AppData) {
    // Dated courses show their date; others show the weekday looked up at day − 1 (so day counts
    // from 1) and their week ranges, followed by the start–end times.
    fun schedule(c: Course) = (c.date?.toString() ?: (WireCodec.days[c.day - 1] + " · 周次：" + ScheduleRules.weekRanges(c.weeks.toList()))) +
        " " + timeText(c.start) + "–" + timeText(c.end)
    WhiteCard {
        Text(label, color = muted, style = MaterialTheme.typography.bodySmall)
        Text(course.name, style = MaterialTheme.typography.titleSmall)
        Text(schedule(course), color = muted, style = MaterialTheme.typography.bodySmall)
        // The old schedule is shown only when the two formatted strings differ, so a change that
        // kept the same time shows no before line.
        if (before != null && schedule(before) != schedule(course)) Text("原：" + schedule(before), color = muted, style = MaterialTheme.typography.bodySmall)
        if (course.place.isNotBlank()) Text("课堂地址：" + course.place, color = muted, style = MaterialTheme.typography.bodySmall)
        // The overlap warning is checked only for courses whose id is still in the merged data, so
        // a deleted course is never flagged.
        if (merged.courses.any { it.id == course.id } && merged.courses.any { overlap(it, course, merged.settings.termStart) }) {
            Text("时间重叠", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * The `preview` route: what vm.importPreview would change, applied only on confirmation. A backup,
 * an AI task and a preview with errors ask for a tick first; cancelling leaves the data as it is.
 */
@Composable
fun TimetablePreview(vm: ValmetoViewModel, onNavigate: (String) -> Unit) {
    // With no pending preview an empty one is used, so the screen can still draw.
    val preview = vm.importPreview ?: ImportPreview(emptyList(), emptyList())
    val current = vm.data
    // Merging and diffing run again only when the preview or the stored data changes, not on every
    // recomposition.
    val merged = remember(preview, current) { preview.merged(current) }
    val delta = remember(current, merged) { previewDelta(current, merged) }
    val todos = merged.todos.filter { todo -> current.todos.none { it.id == todo.id } }
    // Counted deadlines are the added ones plus the new side of each changed pair; removed ones
    // are listed but not counted.
    val deadlines = delta.addedDeadlines + delta.changedDeadlines.map { it.second }
    val shownDeadlines = deadlines + delta.removedDeadlines
    // Duplicates are dropped first because each hint and error text becomes its own list key, and
    // keys must be unique.
    val (hints, errors) = preview.errors.distinct().partition { it.startsWith("提示：") }
    val en = AppLanguage.english
    // The first matching case wins: a backup asks for the replace tick only when it is not an AI
    // task, and null means no tick is needed.
    val consent = when {
        preview.backup != null && !preview.aiTask -> "我确认用此备份替换全部课程和设置"
        preview.aiTask -> "我已核对并确认应用这次课表改动"
        errors.isNotEmpty() -> "忽略无法识别的内容，仅导入有效课程"
        else -> null
    }
    // Keyed on the preview, so a new preview starts unticked.
    var agreed by remember(preview) { mutableStateOf(false) }
    // Cancel returns to recognition for AI tasks and previews tied to a recognition job, and to
    // the import hub otherwise.
    val back = if (preview.aiTask || preview.jobId != null) "recognize" else "import_hub"
    fun cancel() {
        vm.importPreview = null
        onNavigate(back)
    }

    Column(Modifier.fillMaxSize()) {
        ScreenHeading("导入预览", onBack = ::cancel)
        LazyColumn(
            Modifier.weight(1f),
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item {
                WhiteCard {
                    // The course count is of the recognised courses in the preview, not of the
                    // courses that would actually change.
                    Text("识别到 ${preview.courses.size} 节课程" + if (deadlines.isEmpty()) "" else " · ${deadlines.size} 个截止日", style = MaterialTheme.typography.titleMedium)
                    Text(
                        when {
                            preview.backup != null && !preview.aiTask -> "完整恢复将替换当前课程、截止日及设置。"
                            preview.aiTask -> "确认后应用新增、替换或删除结果；当前设置保持不变。"
                            else -> "确认后追加到课表，原有内容保留。"
                        },
                        color = muted,
                    )
                    if (errors.isNotEmpty()) Text("${errors.size} 项需要核对", color = MaterialTheme.colorScheme.error)
                }
            }
            items(todos.size, timetablePreviewItemsKey({ "todo:" + it.id }, todos), timetablePreviewItemsContentType(timetablePreviewItemsNullContentType, todos), timetablePreviewItemsTodoCard(todos))
            items(delta.added.size, timetablePreviewItemsKey(Course::id, delta.added), timetablePreviewItemsContentType(timetablePreviewItemsNullContentType, delta.added), timetablePreviewItemsAddedCourseCard(delta.added, en, merged))
            // A changed course is keyed by its new version's id and passed its old version for the
            // before line.
            items(delta.changed, key = { it.second.id }, contentType = timetablePreviewItemsNullContentType) { (old, new) -> PreviewChangeCard(if (en) "Change" else "修改", old, new, merged) }
            items(delta.removed, key = Course::id, contentType = timetablePreviewItemsNullContentType) { PreviewChangeCard(if (en) "Delete" else "删除", null, it, merged) }
            items(shownDeadlines.size, timetablePreviewItemsKey({ "deadline:" + it.id }, shownDeadlines), timetablePreviewItemsContentType(timetablePreviewItemsNullContentType, shownDeadlines), timetablePreviewItemsDeadlineCard(shownDeadlines, en, delta))
            if (hints.isNotEmpty()) item { Text("识别提示", style = MaterialTheme.typography.titleSmall) }
            items(hints.size, timetablePreviewItemsKey({ "hint:$it" }, hints), timetablePreviewItemsContentType(timetablePreviewItemsNullContentType, hints), timetablePreviewItemsHint(hints))
            items(errors.size, timetablePreviewItemsKey({ "error:$it" }, errors), timetablePreviewItemsContentType(timetablePreviewItemsNullContentType, errors), timetablePreviewItemsError(errors))
        }
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The whole row toggles the tick; the checkbox itself only displays the state.
            if (consent != null) Row(Modifier.toggleable(agreed) { agreed = it }, verticalAlignment = Alignment.CenterVertically) {
                Checkbox(agreed, null)
                Text(consent)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                GlassOutlinedButton(::cancel, content = ComposableSingletons.cancelButtonLabel)
                GlassButton(onClick = {
                    runCatching { vm.save(merged) }.onSuccess {
                        vm.setMessage(if (preview.aiTask) "AI 任务已应用" else if (preview.backup != null) "完整备份已恢复" else "导入已完成")
                        vm.importPreview = null
                        // The recognition job is confirmed only after a successful save, launched
                        // without waiting, and skipped when there is no job or no gateway.
                        preview.jobId?.let { vm.viewModelScope.launch { vm.recognitionGateway()?.confirmImport(it) } }
                        onNavigate("home")
                    }.onFailure { vm.setMessage("导入失败：" + it.message) }
                }, enabled = (consent == null || agreed) && merged != current) {
                    Text(if (preview.backup != null && !preview.aiTask) "恢复完整备份" else "确认并应用")
                }
            }
        }
    }
}
