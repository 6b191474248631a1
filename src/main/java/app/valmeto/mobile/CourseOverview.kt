/*
 * Shows every course grouped into cards on a two-column grid, and also hosts the screens that
 * create, copy, edit and delete those courses. An open group grows from its card into a centred
 * panel, driven by the expansion animation. Picking a course in that panel opens a dialog that
 * chooses which weeks to change. Confirming the dialog sets the editing state, so AnimatedContent
 * swaps the grid for CourseEditor. Each change goes through onSave, and the editor or creator
 * closes only when onSave returns true; thrown errors appear in a separate dialog.
 */
package app.valmeto.mobile

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import im.valmeto.shared.CourseCatalog
import im.valmeto.shared.ScheduleRules

import java.util.UUID

/**
 * The labels are top-level values, so every recomposition passes the same lambda instance.
 */
private val okLabel: @Composable RowScope.() -> Unit = { Text("好") }

private val unsavedLabel: @Composable () -> Unit = { Text("未保存") }

private val cancelLabel: @Composable RowScope.() -> Unit = { Text("取消") }

private val continueEditingLabel: @Composable RowScope.() -> Unit = { Text("继续编辑") }

private val changeWeeksTitle: @Composable () -> Unit = { Text("修改哪些周次") }

private val plusLabel: @Composable RowScope.() -> Unit = { Text("+", style = MaterialTheme.typography.headlineLarge) }

private val emptyCoursesHint: @Composable LazyGridItemScope.() -> Unit = { Text("还没有课程，可以导入课表或手动添加。", color = muted) }

@Composable
fun CourseOverview(data: AppData, onBack: () -> Unit, onSave: (AppData) -> Boolean) {
    var creating by remember { mutableStateOf(false) }
    val groupState = remember { mutableStateOf<String?>(null) }
    var group by groupState
    val bounds = remember { mutableMapOf<String, Rect>() }
    var origin by remember { mutableStateOf(Offset.Zero) }
    val closingState = remember { mutableStateOf(false) }
    var closing by closingState
    val expansion = remember { Animatable(0f) }
    // The effect restarts whenever group or closing changes. If closing is set during an opening,
    // the animation reverses from its current value rather than jumping.
    LaunchedEffect(group, closing) {
        // Snapping to 0 while no group is open makes the next opening start from the card's own
        // bounds.
        if (group == null) {
            expansion.snapTo(0f)
            return@LaunchedEffect
        }
        expansion.animateTo(if (closing) 0f else 1f, courseMotion(closing))
        // group and closing are cleared only after the shrink finishes, so the panel stays visible
        // for the whole closing animation.
        if (closing) { group = null; closing = false }
    }
    // While a group is open, back starts the closing animation instead of leaving the screen.
    if (group != null) BackHandler { closing = true }
    var editingCourse by remember { mutableStateOf<Course?>(null) }
    var editing by remember { mutableStateOf<Course?>(null) }
    var weekMode by remember { mutableStateOf("all") }
    var weekText by remember { mutableStateOf("") }
    var selectedWeeks by remember { mutableStateOf(emptyList<Int>()) }
    var error by remember { mutableStateOf<String?>(null) }
    // The groups are rebuilt only when data.courses changes. groupBy keeps the order in which each
    // key first appears, which sets the card order.
    val groups = remember(data.courses) { data.courses.groupBy { CourseCatalog.key(it.shared()) } }
    // The route pair's second value, the creating flag, is checked before the edited course, so
    // creation wins if both are set.
    AnimatedContent(editing to creating, label = "courseOverviewRoute") { route ->
        val course = route.first
        if (route.second) {
            CourseBatchCreate({ creating = false }) { courses -> onSave(data.copy(courses = data.courses + courses)) }
        } else if (course != null) {
            CourseEditor(
                course,
                true,
                { editing = null },
                { copy -> if (onSave(data.copy(courses = data.courses + copy.copy(id = UUID.randomUUID().toString())))) editing = null },
                {
                    // Removes only the chosen weeks of a recurring course, otherwise the whole course.
                    val next = data.courses.mapNotNull { c ->
                        if (c.id != course.id) c
                        else if (weekMode != "all" && c.date == null) c.copy(weeks = c.weeks - selectedWeeks.toSet()).takeIf { it.weeks.isNotEmpty() }
                        else null
                    }
                    // editing is cleared only when onSave reports success, so a rejected deletion
                    // keeps the editor open.
                    if (onSave(data.copy(courses = next))) editing = null
                },
                { updated ->
                    runCatching {
                        // For a recurring course with chosen weeks, editWeeks receives the full
                        // list, the course id, the edited values, the weeks and a new id. All
                        // other edits replace the course by id and pass the old and new course to
                        // applyEditedColor.
                        val courses = if (course.date == null && weekMode != "all") {
                            CourseCatalog.editWeeks(data.courses.map { it.shared() }, course.id, updated.shared(), selectedWeeks, UUID.randomUUID().toString()).map { it.native() }
                        } else CourseCatalog.applyEditedColor(data.courses.map { (if (it.id == course.id) updated else it).shared() }, course.shared(), updated.shared()).map { it.native() }
                        // Exceptions from either catalog call are caught below, and their message
                        // is shown in the error dialog.
                        if (onSave(data.copy(courses = courses))) editing = null
                    }.exceptionOrNull()?.let { error = it.message }
                },
                true,
            )
        } else {
            // origin is this box's window position. The card bounds are offset by it before the
            // panel is placed.
            BoxWithConstraints(Modifier.fillMaxSize().onGloballyPositioned { origin = it.positionInWindow() }) {
                val density = LocalDensity.current
                // The grid fades out as the panel grows. The clamp keeps alpha valid even if the
                // animation goes beyond 0..1.
                Column(Modifier.fillMaxSize().graphicsLayer { alpha = 1f - expansion.value.coerceIn(0f, 1f) }) {
                    ScreenHeading("课程总览", onBack)
                    LazyVerticalGrid(
                        GridCells.Fixed(2),
                        Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(20.dp, 12.dp, 20.dp, 120.dp),
                        verticalArrangement = Arrangement.spacedBy(14.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        if (groups.isEmpty()) item(content = emptyCoursesHint)
                        val entries = groups.entries.toList()
                        val card = CourseOverviewItemsContent(entries, bounds, groupState, closingState)
                        // Keying items by group key keeps each card's identity when groups are
                        // added or removed.
                        items(entries.size, key = { entries[it].key }) { card(this, it) }
                    }
                }
                // The add button only starts creation while no group panel is open.
                GlassButton(
                    { if (group == null) creating = true },
                    Modifier.align(Alignment.BottomEnd).padding(20.dp).navigationBarsPadding().size(60.dp),
                    shape = RoundedCornerShape(30.dp),
                    content = plusLabel,
                )
                group?.let { key ->
                    groups[key]?.let { list ->
                        val from = bounds[key] ?: Rect(0f, 0f, 160f, 200f)
                        val progress = expansion.value
                        // The target size is capped. On a 360dp-wide box, for example, the width
                        // is min(328dp, 420dp) = 328dp, and the centred x is (360 − 328) / 2 =
                        // 16dp.
                        val width = minOf(maxWidth - 32.dp, 420.dp)
                        val height = minOf(maxHeight - 40.dp, 600.dp)
                        // Card bounds relative to this box, morphed towards the centred panel.
                        val startX = with(density) { (from.left - origin.x).toDp() }
                        val startY = with(density) { (from.top - origin.y).toDp() }
                        val startWidth = with(density) { (from.right - from.left).toDp() }
                        val startHeight = with(density) { (from.bottom - from.top).toDp() }
                        // Each of position and size moves from the card's value toward the centred
                        // panel's value as progress runs from 0 to 1.
                        val x = morphDimension(startX.value, ((maxWidth - width) / 2f).value, progress).dp
                        val y = morphDimension(startY.value, ((maxHeight - height) / 2f).value, progress).dp
                        val panelWidth = morphDimension(startWidth.value, width.value, progress).dp
                        val panelHeight = morphDimension(startHeight.value, height.value, progress).dp
                        // The shade darkens to at most 35% black, and tapping it starts closing.
                        Box(
                            Modifier.fillMaxSize()
                                .background(Color.Black.copy(alpha = progress.coerceIn(0f, 1f) * 0.35f))
                                .clickable { closing = true }
                                .testTag("overview.shade")
                        )
                        // The empty clickable makes taps on the panel land here instead of on the
                        // shade below, so they do not close it. The panel takes the colour of the
                        // group's first course.
                        GlassSurface(
                            Modifier.offset { with(density) { IntOffset(x.roundToPx(), y.roundToPx()) } }
                                .size(panelWidth, panelHeight)
                                .clickable { }
                                .testTag("overview.expanded"),
                            RoundedCornerShape(22.dp),
                            courseColors[list.first().color],
                        ) {
                            OverviewCourseBody(list, Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp), progress.coerceIn(0f, 1f)) { c ->
                                if (!closing && expansion.value >= 0.999f) {
                                    editingCourse = c
                                    weekMode = "all"
                                    // The text field is prefilled with the earliest week. For
                                    // weeks {5, 2, 9} it shows "2", and with no weeks it is empty.
                                    weekText = c.weeks.sorted().firstOrNull()?.toString() ?: ""
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    editingCourse?.let { course ->
        GlassAlertDialog(
            onDismissRequest = { editingCourse = null },
            confirmButton = {
                TextButton(onClick = {
                    runCatching {
                        // Only a recurring course in single or multiple mode parses the typed
                        // weeks. Otherwise all of the course's weeks are used, in sorted order.
                        val weeks = if (weekMode != "all" && course.date == null) ScheduleRules.weeks(weekText) else course.weeks.sorted()
                        require(!(weekMode == "single" && weeks.size != 1)) { "请选择一个周次" }
                        // For a recurring course the chosen weeks must be a non-empty subset of
                        // its own. With weeks 1–8, typing 7-10 fails here. Each failed require
                        // throws its message, which the catch below shows in the error dialog.
                        require(!(course.date == null && (weeks.isEmpty() || !course.weeks.containsAll(weeks)))) { "请选择这节课已有的周次" }
                        selectedWeeks = weeks
                        editing = course
                        editingCourse = null
                        // The panel is dropped at once, without the closing animation. The effect
                        // then snaps the expansion back to 0.
                        group = null
                        closing = false
                    }.exceptionOrNull()?.let { error = it.message }
                }) { Text("确定") }
            },
            dismissButton = { TextButton(onClick = { editingCourse = null }, content = cancelLabel) },
            title = changeWeeksTitle,
            text = {
                Column {
                    // Only recurring courses offer the three week modes. A dated course is a
                    // single session and skips the choice.
                    if (course.date == null) {
                        listOf("single" to "单个周次", "multiple" to "多个周次", "all" to "所有周次").forEach { (mode, label) ->
                            TextButton(onClick = { weekMode = mode }) { Text((if (weekMode == mode) "✓ " else "") + label) }
                        }
                        if (weekMode != "all") {
                            OutlinedTextField(weekText, { weekText = it }, label = { Text(if (weekMode == "single") "周次，例如 3" else "周次，例如 1-5,7-10") })
                        }
                    } else {
                        Text("编辑 " + course.date + " 的单次安排")
                    }
                }
            },
        )
    }
    // Every caught save or validation error ends up here, and the dialog stays until it is
    // dismissed.
    error?.let { message ->
        GlassAlertDialog(
            onDismissRequest = { error = null },
            confirmButton = { TextButton(onClick = { error = null }) { Text("知道了") } },
            title = { Text("无法保存") },
            text = { Text(message) },
        )
    }
}

@Composable
internal fun OverviewCourseBody(courses: List<Course>, modifier: Modifier, progress: Float, onEdit: ((Course) -> Unit)? = null) {
    // courses must not be empty, because first() throws on an empty list. The heading, teacher and
    // place come from the first course only.
    val first = courses.first()
    Column(modifier, verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The title grows from 22sp to 24sp as progress goes from 0 to 1.
        Text(first.name, fontSize = (22f + 2f * progress).sp, lineHeight = (28f + 2f * progress).sp)
        Text(listOf(first.teacher, first.place).filter { it.isNotBlank() }.joinToString(" · "), color = muted)
        // The weeks of all courses in the group are merged, deduplicated and sorted into a single
        // summary.
        val weeks = courses.flatMap { it.weeks }.distinct().sorted()
        // Each comma from weekRanges becomes a new "周，第", so every range gets its own label. For
        // example, "1-5,7" becomes "第 1-5 周，第 7 周".
        if (weeks.isNotEmpty()) Text("第 " + ScheduleRules.weekRanges(weeks).replace(",", " 周，第 ") + " 周")
        // Sessions are listed by weekday, then by start time.
        courses.sortedWith(compareBy<Course> { it.day }.thenBy { it.start }).forEach { course ->
            val dayText = course.date?.toString() ?: ("周" + "一二三四五六日"[course.day - 1])
            Text(
                dayText + "  " + timeText(course.start) + "–" + timeText(course.end) +
                    (if (course.date == null) " · 第 " + ScheduleRules.weekRanges(course.weeks.sorted()) + " 周" else ""),
                style = MaterialTheme.typography.bodySmall,
            )
        }
        if (onEdit != null) {
            // Edit actions fade in only near the end of the expansion.
            Column(Modifier.graphicsLayer { alpha = ((progress - 0.65f) / 0.35f).coerceIn(0f, 1f) }, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("编辑课程安排", style = MaterialTheme.typography.titleMedium)
                // Each course in the group gets its own edit button, so each arrangement can be
                // picked separately.
                courses.forEach { course ->
                    GlassOutlinedButton({ onEdit(course) }, Modifier.fillMaxWidth(), true) {
                        val dayText = course.date?.toString() ?: ("周" + "一二三四五六日"[course.day - 1])
                        Text(dayText + " " + timeText(course.start) + "–" + timeText(course.end) + " · 编辑")
                    }
                }
                Text("轻触空白处收起", color = muted, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
