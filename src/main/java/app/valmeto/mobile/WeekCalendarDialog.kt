/*
 * Shows a modal week picker that grows out of an anchor rectangle into a centred card and shrinks
 * back before reporting a choice. One Animatable, progress, drives the backdrop shade, card size,
 * offset, corner radius and which of two content layers is visible. Every exit path (backdrop tap,
 * system dismiss, cancel, a week row, the current-week button) goes through close, which shares
 * one closing flag so only the first request animates progress back to 0 and then runs its
 * callback. Paging months only changes visibleMonth, from which the six-row grid is rebuilt.
 */
package app.valmeto.mobile

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import java.time.LocalDate
import java.time.YearMonth
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Choosing a week calls onSelect instead of onDismiss, never both. termSelection changes only the
 * title. With a null anchor the card grows from 85% of its open size at the centre.
 */
@Composable
fun WeekCalendarDialog(
    selected: LocalDate,
    onDismiss: () -> Unit,
    termStart: LocalDate? = selected,
    anchor: Rect? = null,
    termSelection: Boolean = false,
    onSelect: (LocalDate) -> Unit
) {
    // Remembered with no key, so a later change to selected does not reset the month the user has
    // paged to.
    var visibleMonth by remember { mutableStateOf(YearMonth.from(selected)) }
    // The first grid row starts at monday of the visible month's first day, so leading days may
    // belong to the previous month.
    val gridStart = visibleMonth.atDay(1).let(::monday)
    val visibleWeeks = ((visibleMonth.atDay(1).dayOfWeek.value - 1) + visibleMonth.lengthOfMonth() + 6) / 7
    // 0 is collapsed and 1 fully open. The thresholds below (0.3, 0.75) are fractions of this
    // range.
    val progress = remember { Animatable(0f) }
    val scope = rememberCoroutineScope()
    // Held as a MutableState object rather than a delegate so the same holder can be handed to
    // close and animateDialogClose.
    val closing = remember { mutableStateOf(false) }
    val windowGlassFrame = rememberWindowGlassFrame()
    // closing is not a key because its state object lives as long as this composition.
    val dismiss = remember(onDismiss, scope, progress) {
        { close(onDismiss, scope, closing, progress) }
    }
    // Platform default width is off so the full-window BoxWithConstraints below can place and size
    // the card itself.
    Dialog(
        onDismissRequest = dismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
    ) {
        CompositionLocalProvider(
            LocalWindowGlassFrame provides windowGlassFrame,
            LocalGlassPopup provides true
        ) {
            val view = LocalView.current
            // Runs after each composition and finds the dialog window through the view's parent.
            // If that cast fails, nothing changes. Zero dim and no window animations leave the
            // backdrop alpha and the morph as the only visible transitions.
            SideEffect {
                (view.parent as? DialogWindowProvider)?.window?.apply {
                    setDimAmount(0f)
                    setWindowAnimations(0)
                }
            }
            // The Unit key starts this once when the dialog content enters composition, not again
            // on recomposition.
            LaunchedEffect(Unit) {
                animateDialogClose(view, progress, windowGlassFrame, closing)
            }
            // Backdrop darkness is progress × 0.25, clamped, so it reaches 25% black when fully
            // open. Any tap outside the card goes to dismiss.
            BoxWithConstraints(
                Modifier.fillMaxSize().background(Color.Black.copy(alpha = progress.value.coerceIn(0f, 1f) * 0.25f))
                    .clickable(onClick = dismiss),
                contentAlignment = Alignment.Center,
                propagateMinConstraints = false
            ) {
                val density = LocalDensity.current
                // Width keeps a 16dp margin each side up to a 380dp cap. A 360dp container gives
                // 328dp, a 600dp container gives 380dp.
                val cardWidth = minOf(maxWidth - 32.dp, 380.dp)
                val cardHeight = minOf(maxHeight - 48.dp, 530.dp)
                // Sizes are converted to pixels so they can be mixed with the anchor Rect's
                // coordinates and the pixel IntOffset.
                val containerWidth = with(density) { maxWidth.toPx() }
                val containerHeight = with(density) { maxHeight.toPx() }
                val expandedWidth = with(density) { cardWidth.toPx() }
                val expandedHeight = with(density) { cardHeight.toPx() }
                // Starts from the anchor's width (or 85% of the open width) and is handed to
                // morphDimension together with progress.
                val width = morphDimension(anchor?.let { it.right - it.left } ?: expandedWidth * 0.85f, expandedWidth, progress.value)
                val height = morphDimension(anchor?.let { it.bottom - it.top } ?: expandedHeight * 0.85f, expandedHeight, progress.value)
                // Offset from the anchor's centre, shrinking to zero as the card opens
                val x = ((anchor?.center?.x ?: containerWidth / 2f) - containerWidth / 2f) * (1f - progress.value)
                // Example: anchor centre y = 300 in an 800px container gives (300 − 400) × (1 −
                // p), which is −100 at p = 0, −50 at p = 0.5 and 0 when open.
                val y = ((anchor?.center?.y ?: containerHeight / 2f) - containerHeight / 2f) * (1f - progress.value)
                // The empty clickable absorbs taps on the card so they do not reach the backdrop's
                // dismiss. The corner radius goes from 18dp at p = 0 to 24dp at p = 1.
                CourseChrome(
                    Modifier.offset { IntOffset(x.toInt(), y.toInt()) }
                        .size(with(density) { width.toDp() }, with(density) { height.toDp() })
                        .clickable(onClick = {}),
                    shape = RoundedCornerShape((18f + 6f * progress.value).dp)
                ) {
                    // Collapsed label, faded out during the first part of the opening animation
                    if (progress.value < 0.3f) {
                        // Alpha is 1 − p/0.3, so p = 0.15 gives 0.5, and the label is removed from
                        // composition at 0.3.
                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            // A week number above 0 shows as a week label. Otherwise the selected
                            // date's month/day is shown.
                            val weekNo = weekNumber(selected, termStart)
                            Text(
                                if (weekNo > 0) "第 $weekNo 周" else "${selected.monthValue}/${selected.dayOfMonth}",
                                color = ink.copy(alpha = (1f - progress.value / 0.3f).coerceIn(0f, 1f)),
                                style = MaterialTheme.typography.labelMedium
                            )
                        }
                    }
                    // requiredSize with unbounded wrapContentSize lays the content out at its
                    // final card size while the chrome is still smaller, so nothing reflows during
                    // the morph. Alpha (p − 0.75)/0.25 keeps it hidden until 0.75 and gives 0.5 at
                    // p = 0.875. Because of this gap, the label and the grid are never visible
                    // together.
                    Column(
                        Modifier.wrapContentSize(Alignment.TopStart, unbounded = true).requiredSize(cardWidth, cardHeight).padding(18.dp).graphicsLayer { alpha = ((progress.value - 0.75f) / 0.25f).coerceIn(0f, 1f) }
                        ,
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // termSelection takes precedence over the language setting.
                        Text(
                            if (termSelection) "学期周次起始" else if (AppLanguage.english) "Choose week" else "选择周次",
                            style = MaterialTheme.typography.titleLarge
                        )
                        // Weight 1 gives this block all height left between the title and the
                        // bottom button row, which the weighted week rows then share.
                        Column(
                            Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(2.dp),
                            horizontalAlignment = Alignment.Start
                        ) {
                        Row(Modifier.fillMaxWidth(), Arrangement.Start, Alignment.CenterVertically) {
                            // Paging changes only visibleMonth. gridStart, the header text and the
                            // in-month colouring follow on recomposition.
                            TextButton({
                                visibleMonth =
                                    visibleMonth.minusMonths(1)
                            }, Modifier.testTag("calendar.previousMonth")) {
                                previousMonthContent()
                            }
                            Text(
                                "${visibleMonth.year} / ${visibleMonth.monthValue}",
                                Modifier.weight(1f)
                            )
                            TextButton({
                                visibleMonth =
                                    visibleMonth.plusMonths(1)
                            }, Modifier.testTag("calendar.nextMonth")) {
                                nextMonthContent()
                            }
                        }
                        Row(
                            Modifier.fillMaxWidth().padding(horizontal = 8.dp),
                            Arrangement.Start,
                            Alignment.Top
                        ) {
                            // 52dp matches the week-number label width in each row, so the seven
                            // day headers line up with the day columns.
                            Spacer(Modifier.width(52.dp))
                            for (day in "一二三四五六日") {
                                Text(
                                    day.toString(),
                                    Modifier.weight(1f),
                                    textAlign = TextAlign.Center
                                )
                            }
                        }
                        // Always six rows from gridStart. Trailing rows may lie wholly in the next
                        // month and then show only muted days.
                        repeat(6) { offset ->
                            val weekStart = gridStart.plusWeeks(offset.toLong())
                            // Only the row equal to monday(selected) gets the glass highlight. It
                            // stays unhighlighted when another month is shown.
                            val isCurrentWeek = weekStart == monday(selected)
                            // Remembered per row with weekStart as a key, so each row's callback
                            // reports its own week after the close animation.
                            val confirm = remember(onDismiss, scope, progress, onSelect, weekStart) {
                                { close(onDismiss, scope, closing, progress) { onSelect(weekStart) } }
                            }
                            TextButton(
                                confirm,
                                Modifier.fillMaxWidth().weight(1f).testTag("calendar.week.$weekStart")
                                    .then(
                                        if (isCurrentWeek) {
                                            Modifier.liveGlass(
                                                shape = RoundedCornerShape(14.dp),
                                                tint = surfaceColor,
                                                highlight = true,
                                                intensity = 0.24f
                                            )
                                        } else Modifier
                                    ),
                                contentPadding = PaddingValues(8.dp)
                            ) {
                                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                                    // A week number of 0 or less leaves the label blank, but the
                                    // 52dp slot is kept so columns stay aligned.
                                    val weekNo = weekNumber(weekStart, termStart)
                                    Text(
                                        if (weekNo > 0) "第 $weekNo 周" else "",
                                        color = ink,
                                        style = MaterialTheme.typography.labelSmall,
                                        modifier = Modifier.width(52.dp)
                                    )
                                    repeat(7) { day ->
                                        val date = weekStart.plusDays(day.toLong())
                                        // Days inside visibleMonth use ink, and spill-over days
                                        // from adjacent months use muted.
                                        Text(
                                            date.dayOfMonth.toString(),
                                            Modifier.weight(1f).padding(vertical = 8.dp),
                                            textAlign = TextAlign.Center,
                                            color = if (
                                                YearMonth.from(
                                                    date
                                                ) == visibleMonth
                                            ) {
                                                ink
                                            } else {
                                                muted
                                            }
                                        )
                                    }
                                }
                            }
                        }
                        // The footer always shows the selected date's week, monday through six
                        // days later, whatever month is visible.
                        val currentWeekStart = monday(selected)
                        Text(
                            "$currentWeekStart — ${currentWeekStart.plusDays(6)}",
                            color = muted,
                            style = MaterialTheme.typography.bodySmall
                        )
                        }
                        Row(Modifier.fillMaxWidth(), Arrangement.End, Alignment.Top) {
                            // Cancel shares dismiss with the backdrop, so it ends in onDismiss.
                            TextButton(dismiss) { cancelContent() }
                            // Reports monday of today's date, ignoring both selected and the
                            // visible month.
                            TextButton(
                                remember(onDismiss, scope, progress, onSelect) {
                                    {
                                        close(
                                            onDismiss,
                                            scope,
                                            closing,
                                            progress
                                        ) { onSelect(monday(LocalDate.now())) }
                                    }
                                }
                            ) { confirmContent() }
                        }
                    }
                }
            }
        }
    }
}

/**
 * The first call sets closing, and later calls are ignored because nothing here resets it, so the
 * dialog acts at most once. progress is animated back to 0 before action runs. If the scope is
 * cancelled mid-animation, animateTo throws and action is skipped. action defaults to onDismiss.
 */
private fun close(
    onDismiss: () -> Unit,
    scope: CoroutineScope,
    closing: MutableState<Boolean>,
    progress: Animatable<Float, AnimationVector1D>,
    action: () -> Unit = onDismiss
) {
    if (!closing.value) {
        closing.value = true
        scope.launch {
            progress.animateTo(0f, courseMotion(true))
            action()
        }
    }
}

/**
 * Fixed labels for the month-paging buttons.
 */
@Composable
private fun previousMonthContent() = Text("上个月")

@Composable
private fun nextMonthContent() = Text("下个月")

/**
 * Label for the button that closes through dismiss.
 */
@Composable
private fun cancelContent() = Text("取消")

/**
 * Label for the button that selects the week of today's date.
 */
@Composable
private fun confirmContent() = Text("本周")
