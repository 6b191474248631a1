package app.valmeto.mobile

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInParent
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import java.time.LocalDate

/**
 * The home route: the week timetable with its week controls, the course preview, edit mode with
 * undo, redo and save, and the entries to the other course screens.
 */
@Composable
fun HomeScreen(vm: ValmetoViewModel, onNavigate: (String) -> Unit) {
    val data = vm.data
    var week by rememberSaveable { mutableStateOf(monday(LocalDate.now())) }
    var editMode by rememberSaveable { mutableStateOf(false) }
    val editing = editMode || vm.isEditing()
    var calendar by remember { mutableStateOf(false) }
    var choosing by remember { mutableStateOf(false) }
    var dragging by remember { mutableStateOf(false) }
    var preview by remember { mutableStateOf<Pair<Course, LocalDate>?>(null) }
    var remark by remember { mutableStateOf<String?>(null) }
    val previewShade = remember { mutableStateOf<CoursePreviewOverlay?>(null) }
    val layout = remember(data, week, editing) { TimetableRenderLayout(data, week, editing) }
    val palette = LocalAppPalette.current
    val allWeeks = data.settings.editAllWeeks
    fun open(course: Course?, date: LocalDate?) {
        vm.editorCourse = course?.let { it.id to date }
        onNavigate("editor")
    }
    fun saveEdits() = vm.trySave(vm.data).also {
        if (it) {
            editMode = false
            vm.undoSteps = emptyList()
            vm.redoSteps = emptyList()
        }
    }
    Box(Modifier.fillMaxSize().pointerInput(Unit, previewShadeHandler(previewShade))) {
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = LocalDockInset.current + 88.dp)) {
            item {
                Row(Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    IconButton({ week = week.minusWeeks(1) }, content = ComposableSingletons.previousWeekIcon)
                    Column(Modifier.weight(1f).clickable { calendar = true }, horizontalAlignment = Alignment.CenterHorizontally) {
                        val number = weekNumber(week, data.settings.termStart)
                        AnimatedContent(if (number > 0) "第 $number 周" else data.settings.termName, label = "week", content = ComposableSingletonsHomeScreen.weekTitle)
                        Text("${week.monthValue}/${week.dayOfMonth} – ${week.plusDays(6).monthValue}/${week.plusDays(6).dayOfMonth}", color = muted, fontSize = 12.sp)
                    }
                    IconButton({ week = week.plusWeeks(1) }, content = ComposableSingletons.nextWeekIcon)
                }
            }
            item {
                Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp, vertical = 4.dp), Arrangement.spacedBy(8.dp), Alignment.CenterVertically) {
                    HomeGlassButton({ onNavigate("todos") }, content = ComposableSingletonsHomeScreen.todosButtonLabel)
                    HomeGlassButton({ onNavigate("list") }, content = ComposableSingletonsHomeScreen.courseOverviewButtonLabel)
                    TextButton({ onNavigate("batch") }, content = ComposableSingletonsHomeScreen.tableEditButtonLabel)
                    if (editing) {
                        TextButton(vm::undo, enabled = vm.undoSteps.isNotEmpty(), content = ComposableSingletonsHomeScreen.undoButtonLabel)
                        TextButton(vm::redo, enabled = vm.redoSteps.isNotEmpty(), content = ComposableSingletonsHomeScreen.redoButtonLabel)
                        TextButton({ vm.edit(data.copy(settings = data.settings.copy(editAllWeeks = !allWeeks))) }) {
                            Text(if (allWeeks) "所有周次 ⇄" else "仅本次 ⇄")
                        }
                    } else {
                        TextButton({ choosing = true }, content = ComposableSingletonsHomeScreen.newButtonLabel)
                    }
                }
            }
            item {
                AndroidView(::TimetableView, Modifier.fillMaxWidth().fillParentMaxHeight(0.78f)) { view ->
                    view.bind(layout, palette, editing)
                    view.onTap = { course, date -> preview = course to date }
                    view.onDeadline = { vm.editorDeadlineId = it.id; onNavigate("deadline_editor") }
                    view.onLocked = { vm.setMessage("请先点编辑") }
                    view.onPlus = { choosing = true }
                    view.onDragStateChange = { dragging = it }
                    view.onDelete = { course, date ->
                        vm.edit(changeCourse(vm.data, course, null, date, date))
                        vm.setMessage(if (allWeeks && course.date == null) "已删除所有周次 · 可撤销" else "已删除本次课程 · 可撤销")
                    }
                    view.onDrop = { course, from, to, start, fresh ->
                        val edited = course.copy(day = to.dayOfWeek.value, start = start, end = start + course.duration)
                        val current = vm.data
                        if (fresh) {
                            vm.edit(current.copy(courses = current.courses + edited.copy(date = if (current.settings.editAllWeeks) null else to)))
                            vm.setMessage("新课程已放好，点模块 → 自定义完善课堂地址")
                        } else {
                            vm.edit(changeCourse(current, course, edited, from, to))
                            vm.setMessage(if (current.settings.editAllWeeks && course.date == null) "已移动所有周次" else "已移动本次课程")
                        }
                    }
                }
            }
            item { Text("本周课程", Modifier.padding(16.dp), color = ink, style = MaterialTheme.typography.titleMedium) }
            val occurrences = layout.lanes.map { Occurrence(it.course, it.date) }.sortedWith(compareBy({ it.date }, { it.course.start }))
            if (occurrences.isEmpty()) item {
                WhiteCard(Modifier.padding(horizontal = 16.dp)) {
                    Text("本周暂无课程，点击新建开始安排。", color = muted)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        GlassOutlinedButton({ open(null, null) }, content = ComposableSingletonsHomeScreen.addCourseManuallyButtonLabel)
                        GlassOutlinedButton({ onNavigate("import_hub") }, content = ComposableSingletonsHomeScreen.importTimetableButtonLabel)
                    }
                }
            } else courseListItems(occurrences) { course, date -> open(course, date) }
        }
        if (dragging) Text("拖到这里，松手删除", Modifier.align(Alignment.BottomCenter).padding(bottom = LocalDockInset.current + 8.dp), color = muted, fontSize = 12.sp)
        EditSaveButton(editing, { editMode = true }, ::saveEdits, Modifier.align(Alignment.BottomEnd).padding(end = 16.dp, bottom = LocalDockInset.current + 16.dp))
        preview?.let { (course, date) ->
            key(course.id, date) {
                CoursePreview(course, date, data.weeklyRemarks[weeklyRemarkKey(course.id, date)], editing, previewShade, { preview = null }, {
                    TextButton({ remark = data.weeklyRemarks[weeklyRemarkKey(course.id, date)] ?: "" }, content = ComposableSingletonsHomeScreen.editRemarkButtonLabel)
                    if (editing) {
                        GlassOutlinedButton({ open(course, date) }, content = ComposableSingletonsHomeScreen.customizeCourseButtonLabel)
                        GlassOutlinedButton({
                            val copy = duplicateCourse(data, course, date)
                            if (copy == null) vm.setMessage("当天没有足够的空闲时间，请用自定义新建到其他日期")
                            else {
                                vm.edit(data.copy(courses = data.courses + copy))
                                vm.setMessage("已复制课程")
                            }
                        }, content = ComposableSingletonsHomeScreen.copyCourseButtonLabel)
                    }
                })
            }
        }
    }
    if (calendar) WeekCalendarDialog(week, { calendar = false }, data.settings.termStart) { week = it; calendar = false }
    if (choosing) GlassAlertDialog(
        onDismissRequest = { choosing = false },
        confirmButton = { GlassButton({ choosing = false; open(null, null) }, content = ComposableSingletonsMainActivity.newCourseLabel) },
        dismissButton = { GlassOutlinedButton({ choosing = false; vm.editorDeadlineId = null; onNavigate("deadline_editor") }, content = ComposableSingletonsMainActivity.newDeadlineLabel) },
        title = ComposableSingletonsMainActivity.addToScheduleLabel,
        text = ComposableSingletonsMainActivity.deadlineHintMessage,
    )
    val text = remark
    val shown = preview
    if (text != null && shown != null) {
        val key = weeklyRemarkKey(shown.first.id, shown.second)
        GlassAlertDialog(
            onDismissRequest = { remark = null },
            confirmButton = {
                GlassButton({
                    val next = data.copy(weeklyRemarks = if (text.isBlank()) data.weeklyRemarks - key else data.weeklyRemarks + (key to text.trim()))
                    // Outside edit mode the remark is stored at once; in edit mode it joins the unsaved edits.
                    if (editing) vm.edit(next) else vm.trySave(next)
                    remark = null
                }, content = ComposableSingletonsHomeScreen.saveRemarkButtonLabel)
            },
            dismissButton = { GlassOutlinedButton({ remark = null }, content = ComposableSingletonsHomeScreen.cancelRemarkButtonLabel) },
            title = ComposableSingletonsHomeScreen.weeklyRemarkTitle,
            text = { OutlinedTextField(text, { remark = it }, placeholder = ComposableSingletonsHomeScreen.weeklyRemarkPlaceholder) },
        )
    }
}

/**
 * A tapped course over the dimmed timetable. It opens and closes with the course motion; a press
 * outside the card closes it through the preview shade.
 */
@Composable
private fun CoursePreview(
    course: Course,
    date: LocalDate,
    remark: String?,
    editing: Boolean,
    previewShade: MutableState<CoursePreviewOverlay?>,
    onClosed: () -> Unit,
    actions: @Composable () -> Unit,
) {
    val expansion = remember { Animatable(0f) }
    var closing by remember { mutableStateOf(false) }
    var bounds by remember { mutableStateOf(Rect.Zero) }
    LaunchedEffect(closing) {
        expansion.animateTo(if (closing) 0f else 1f, courseMotion(closing))
        if (closing) onClosed()
    }
    DisposableEffect(Unit) {
        previewShade.value = CoursePreviewOverlay({ expansion.value to bounds }, { closing = true }, { closing })
        CourseExpansionDisposableEffect { previewShade.value = it }
    }
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.25f * expansion.value)), contentAlignment = Alignment.Center) {
        CourseChrome(
            Modifier.padding(24.dp).fillMaxWidth().onGloballyPositioned { bounds = it.boundsInParent() }
                .graphicsLayer { alpha = expansion.value; scaleX = 0.9f + 0.1f * expansion.value; scaleY = scaleX }
        ) {
            Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(course.name, Modifier.weight(1f), color = ink, style = MaterialTheme.typography.titleLarge)
                    IconButton({ closing = true }) { AppIcon(Icons.Filled.Close, "收起课程详情", tint = ink) }
                }
                Text("${date.monthValue}/${date.dayOfMonth} 周" + "一二三四五六日"[date.dayOfWeek.value - 1] + " · " + timeText(course.start) + "–" + timeText(course.end), color = brand)
                if (course.place.isNotBlank()) Row { Text("地点", color = muted); Text("  " + course.place, color = ink) }
                if (course.teacher.isNotBlank()) Row { Text("教师", color = muted); Text("  " + course.teacher, color = ink) }
                remark?.let { Text(it, color = ink) }
                Row(Modifier.horizontalScroll(rememberScrollState()), Arrangement.spacedBy(8.dp), Alignment.CenterVertically) { actions() }
                if (!editing) Text("当前为浏览模式。点右下角编辑后，可复制、自定义或拖动课程。", color = muted, fontSize = 12.sp)
                Text("轻触空白处收起", color = muted, fontSize = 11.sp)
            }
        }
    }
}
