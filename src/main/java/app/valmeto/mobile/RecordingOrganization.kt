/*
 * Makes recording rows draggable and swipeable and runs the drag that follows. Each row registers
 * its root-space bounds as a drop zone in a shared drag state, which `RecordingDragHost` provides
 * through `LocalRecordingDrag`. The row's gesture detector sorts a touch into a horizontal swipe,
 * a vertical drag or nothing. The host runs a per-frame loop that refreshes the hover target and
 * auto-scrolls near the edges, and draws the floating copy, the unfiled drop pill, the merge
 * preview and the insertion line. On release it glides the copy to its destination, then calls
 * `onDrop` and clears the state. The top-level helpers are pure geometry used to rank targets,
 * find insertion points and time merges.
 */
package app.valmeto.mobile

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.changedToUp
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.toSize
import kotlin.math.abs
import kotlin.math.absoluteValue
import kotlin.math.max

/**
 * The section key and the unfiled key both count as unfiled in `recordingIsUnfiled`; the host
 * registers the bottom pill under `RecordingUnfiledTarget`.
 */
const val RecordingUnfiledSectionTarget = "recording:unfiled:section"
const val RecordingUnfiledTarget = "recording:unfiled"

/**
 * The null default means rows composed outside `RecordingDragHost` register no zones and never
 * start a drag; swiping still works there.
 */
val LocalRecordingDrag = staticCompositionLocalOf<RecordingDragState?> { null }

fun recordingIsUnfiled(key: String): Boolean =
    key == RecordingUnfiledTarget || key == RecordingUnfiledSectionTarget

// Zones under the point, excluding the dragged one; unfiled targets win over folders, folders over rows.
fun recordingDropTarget(zones: List<RecordingDropZone>, point: Offset, source: String): RecordingDropZone? =
    zones.filter { it.key != source && it.bounds.contains(point) }
        .sortedByDescending {
            // For example, a point over both the unfiled pill and a folder row picks the pill.
            // `sortedByDescending` is stable, so among zones of equal rank the earlier one in the
            // list wins.
            when {
                recordingIsUnfiled(it.key) -> 2
                it.folder -> 1
                else -> 0
            }
        }
        .firstOrNull()

// Auto-scroll speed (dp per second) when the finger is inside the top or bottom band.
fun recordingEdgeSpeed(y: Float, top: Float, bottom: Float, band: Float): Float = when {
    // Speed grows linearly with depth into the band. With top 0, band 100 and y 25, the factor is
    // (100-25)/100 = 0.75, giving -570, which scrolls up. Past the edge the factor is clamped to
    // full speed. When the container is small enough that the bands overlap, the top check wins.
    y < top + band -> ((top + band - y) / band).coerceIn(0f, 1f) * -760f
    y > bottom - band -> ((y - bottom + band) / band).coerceIn(0f, 1f) * 760f
    else -> 0f
}

// Nearest non-folder row in the pointer's column, marked with whether to insert after it.
fun recordingInsertion(zones: List<RecordingDropZone>, point: Offset, source: String): RecordingDropZone? {
    // Folders never act as insertion anchors, and only rows whose horizontal span contains the
    // pointer are considered.
    val candidates = zones.filter {
        !it.folder && it.key != source && it.bounds.left <= point.x && point.x <= it.bounds.right
    }
    if (candidates.isEmpty()) return null
    val nearest = candidates.minByOrNull { abs(point.y - it.bounds.center.y) } ?: return null
    // Rejects rows too far away. For a 60px row, a pointer more than 66px from its center gives no
    // insertion.
    if (abs(point.y - nearest.bounds.center.y) > nearest.bounds.height * 1.1f) return null
    // The lower half, including exactly the center, means insert after; the upper half means
    // insert before.
    return nearest.copy(insertAfter = point.y >= nearest.bounds.center.y)
}

// True when the center lies in the inner area of a row, away from its edges.
fun recordingMergeCenter(zone: RecordingDropZone, center: Offset): Boolean =
    !zone.folder && Rect(
        zone.bounds.left + zone.bounds.width * .1f,
        zone.bounds.top + zone.bounds.height * .27f,
        zone.bounds.right - zone.bounds.width * .1f,
        zone.bounds.bottom - zone.bounds.height * .27f
    ).contains(center)

/**
 * The merge becomes ready once the hover has lasted 500ms; `hoverSince` must come from the same
 * clock as `now`.
 */
fun recordingMergeReady(hoverSince: Long, now: Long): Boolean = now - hoverSince >= 500L

/**
 * `onSwipe` receives only the rightward distance, and `onSwipeEnd(true)` means the swipe passed
 * 42dp and moved more horizontally than vertically. A vertical drag starts only when `canDrag` is
 * set and a host supplies a drag state.
 */
@Composable
fun Modifier.recordingRowGestures(
    note: LessonNote,
    fileState: RecordingLibrary.FileState,
    canDrag: Boolean,
    parentFolder: String? = null,
    onSwipeStart: () -> Unit,
    onSwipe: (Float) -> Unit,
    onSwipeEnd: (Boolean) -> Unit
): Modifier {
    val drag = LocalRecordingDrag.current
    val haptic = LocalHapticFeedback.current
    // These updated-state wrappers let the long-lived `pointerInput` coroutine see the newest
    // callbacks and file state without restarting the gesture. That coroutine is keyed only on
    // note id, drag, `canDrag` and parent.
    val currentFileState by rememberUpdatedState(fileState)
    val currentSwipeStart by rememberUpdatedState(onSwipeStart)
    val currentSwipe by rememberUpdatedState(onSwipe)
    val currentSwipeEnd by rememberUpdatedState(onSwipeEnd)
    // Holds the latest layout coordinates, used to turn pointer positions into root and window
    // coordinates.
    val bounds = remember(note.id) { mutableStateOf<LayoutCoordinates?>(null) }
    // When the row leaves composition, its zone is removed so its stale bounds can no longer be
    // hit. If this row was the one being dragged, the drag is cleared so the overlay does not keep
    // floating.
    DisposableEffect(drag, note.id) {
        onDispose {
            drag?.zones?.remove(note.id)
            if (drag?.note?.id == note.id) {
                drag.clear()
            }
        }
    }
    return this
        .onGloballyPositioned {
            bounds.value = it
            val root = it.localToRoot(Offset.Zero)
            val zone = RecordingDropZone(
                note.id,
                false,
                Rect(root, Size(it.size.width.toFloat(), it.size.height.toFloat())),
                parentFolder,
                title = note.title
            )
            // Writes only when the zone differs, so repeated layouts with the same bounds leave
            // the map unchanged.
            if (drag?.zones?.get(note.id) != zone) drag?.zones?.set(note.id, zone)
        }
        .graphicsLayer { alpha = if (drag?.note?.id == note.id) 0.18f else 1f }
        .pointerInput(note.id, drag, canDrag, parentFolder) {
            awaitEachGesture {
                // A fresh tracker is created for each gesture, so velocity never carries over from
                // the previous touch.
                val tracker = VelocityTracker()
                val down = awaitFirstDown()
                val local = down.position
                tracker.addPosition(down.uptimeMillis, local)
                var horizontal = false
                var vertical = false
                var dragAccepted = false
                // Phase one lasts until the long-press timeout. It returns false when the finger
                // lifts or the pointer vanishes, true once a direction is chosen, and null on
                // timeout or a vertical move beyond 1.5× slop while dragging is off. Both false
                // and null leave the rest of the gesture unhandled.
                val longPress = withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) {
                    while (true) {
                        val event = awaitPointerEvent()
                        val change = event.changes.firstOrNull { it.id == down.id }
                            ?: return@withTimeoutOrNull false
                        tracker.addPosition(change.uptimeMillis, change.position)
                        val offset = change.position - down.position
                        if (change.changedToUp()) { change.consume(); return@withTimeoutOrNull false }
                        // The horizontal check runs first and needs y under 72% of x. With x=20,
                        // y=14 passes (14 < 14.4) but y=15 does not.
                        if (abs(offset.x) > viewConfiguration.touchSlop && abs(offset.x) * .72f > abs(offset.y)) {
                            horizontal = true; change.consume(); return@withTimeoutOrNull true
                        }
                        // Any vertical move past slop marks a drag candidate when `canDrag` is
                        // set, without waiting for the long press.
                        if (abs(offset.y) > viewConfiguration.touchSlop && canDrag) {
                            vertical = true; change.consume(); return@withTimeoutOrNull true
                        }
                        // Only reached when `canDrag` is false, since otherwise the check above
                        // already returned.
                        if (abs(offset.y) > viewConfiguration.touchSlop * 1.5f) return@withTimeoutOrNull null
                    }
                }
                if (longPress == false) return@awaitEachGesture
                if (longPress == true) {
                    do {
                        val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
                        tracker.addPosition(change.uptimeMillis, change.position)
                        val total = change.position - down.position
                        // Vertical intent alone is not enough: without a host there is no drag
                        // state and the gesture just runs until release.
                        if (vertical && drag != null) {
                            if (!dragAccepted) {
                                // Waits until the total vertical travel exceeds slop again before
                                // judging direction.
                                if (abs(total.y) <= viewConfiguration.touchSlop) {
                                    if (change.changedToUp()) return@awaitEachGesture
                                    continue
                                }
                                val final = change.positionChange()
                                val mid = Offset(change.position.x - final.x / 2f, change.position.y - final.y / 2f)
                                // The drag is refused, and the gesture ended, if the finger has
                                // moved downward overall or the midpoint of the last step is still
                                // inside the row. So only an upward move that leaves the row
                                // starts a drag.
                                if (total.y > 0 || bounds.value?.let { Rect(Offset.Zero, it.size.toSize()).contains(mid) } == true) {
                                    change.consume()
                                    return@awaitEachGesture
                                }
                                dragAccepted = true
                                currentSwipeStart()
                                // Starts with the row's registered root bounds (`Rect.Zero` if it
                                // has not been laid out), the grab point in root coordinates and
                                // the current file state.
                                drag.start(note, drag.zones[note.id]?.bounds ?: Rect.Zero, bounds.value?.localToRoot(down.position) ?: down.position, currentFileState)
                                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                            }
                            change.consume()
                            // If the row's coordinates are gone, the gesture ends here without
                            // calling `finish`.
                            drag.move(bounds.value?.localToWindow(change.position) ?: return@awaitEachGesture)
                            drag.velocity = tracker.calculateVelocity().let { Offset(it.x, it.y) }
                            if (change.changedToUp()) {
                                drag.velocity = tracker.calculateVelocity().let { Offset(it.x, it.y) }
                                // Passes true when the drag state no longer refers to this note;
                                // the back handler also passes true.
                                drag.finish(drag.note?.id != note.id)
                                break
                            }
                        } else if (horizontal) {
                            // Leftward motion is clamped to 0, so only a rightward swipe is
                            // reported.
                            currentSwipe(max(total.x, 0f))
                            if (change.changedToUp()) {
                                // 42dp is 84px at density 2; a diagonal move with larger vertical
                                // travel is not accepted.
                                currentSwipeEnd(total.x > 42.dp.toPx() && total.x.absoluteValue > total.y.absoluteValue)
                                break
                            }
                            change.consume()
                        } else {
                            // A gesture that timed out without a direction waits only for the
                            // finger to lift.
                            if (change.changedToUp()) return@awaitEachGesture
                        }
                    } while (change.pressed)
                }
            }
        }
}

@Composable
fun RecordingDragHost(
    scroll: ScrollState,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit
) = SceneBackdrop {
    // The drag layout is wrapped in `SceneBackdrop`, so the scene background sits behind the list
    // and the drag overlays.
    RecordingDragLayout(scroll, modifier, content)
}

@Composable
private fun RecordingDragLayout(
    scroll: ScrollState,
    modifier: Modifier,
    content: @Composable BoxScope.() -> Unit
) {
    // One drag state per host, handed to rows through `LocalRecordingDrag`.
    val drag = remember { RecordingDragState() }
    val density = LocalDensity.current
    // The dock inset is excluded from both the drop area and the auto-scroll bottom edge.
    val dockClearance = with(density) { LocalDockInset.current.toPx() }
    val topInset = with(density) { LocalPageTopInset.current.toPx() }
    val containerBounds = remember { mutableStateOf(Rect.Zero) }
    val settle = remember { Animatable(0f) }
    val lift = remember { Animatable(0f) }
    // Pressing back during a drag calls `finish(true)`, the same value a row passes when the state
    // no longer refers to its note.
    BackHandler(enabled = drag.note != null) { drag.finish(true) }
    // For each newly dragged note, settle and lift reset, then lift springs to 1 to raise the
    // copy.
    LaunchedEffect(drag.note?.id) {
        if (drag.note == null) return@LaunchedEffect
        settle.snapTo(0f)
        lift.snapTo(0f)
        lift.animateTo(1f, spring(dampingRatio = .82f, stiffness = 650f))
    }
    // Per-frame loop while dragging: refreshes targets and auto-scrolls near the edges.
    LaunchedEffect(drag.note?.id) {
        if (drag.note == null) return@LaunchedEffect
        // The first frame only seeds the timestamp, so the first step has a real delta.
        var last = withFrameNanos { it }
        while (drag.note != null && !drag.released) {
            val now = withFrameNanos { it }
            // The step is capped at 32ms so a stalled frame cannot cause a large jump; a 100ms gap
            // still counts as 0.032s.
            val seconds = ((now - last) / 1_000_000_000f).coerceAtMost(.032f)
            last = now
            drag.refresh()
            val top = containerBounds.value.top + topInset
            // Keeps bottom at least 1px below top so the band math never works on an empty or
            // inverted range.
            val bottom = (containerBounds.value.bottom - dockClearance).coerceAtLeast(top + 1f)
            // The band is 148dp but at most 28% of the visible height, for example 112px for a
            // 400px area.
            val band = with(density) { 148.dp.toPx() }.coerceAtMost((bottom - top) * .28f)
            val speed = recordingEdgeSpeed(drag.point.y, top, bottom, band)
            // No auto-scroll while hovering the unfiled pill, which sits inside the bottom band.
            if (speed != 0f && drag.hover?.key != RecordingUnfiledTarget) {
                // Converts dp/s into pixels for this frame. At full speed, density 2 and 16ms,
                // that is 760·2·0.016 ≈ 24px.
                scroll.scrollBy(speed * density.density * seconds)
            }
            // Velocity decays by 18% each frame so the corner stretch relaxes once the finger
            // stops.
            drag.velocity *= .82f
        }
    }
    LaunchedEffect(drag.released) {
        if (!drag.released) return@LaunchedEffect
        val note = drag.note ?: return@LaunchedEffect
        val target = drag.hover
        // A drop counts only if it was not cancelled and the point is inside the container and
        // above the dock. It also needs a hover target that is a folder, a ready merge or an
        // insertion row.
        val accepted = !drag.cancelled && containerBounds.value.contains(drag.point) && drag.point.y < containerBounds.value.bottom - dockClearance && target != null && (target.folder || drag.mergeReady || target.insertAfter != null)
        // The 240ms settle runs before `onDrop`, so the copy finishes gliding before the list
        // changes.
        settle.animateTo(1f, tween(240, easing = FastOutSlowInEasing))
        // `accepted` already implies the target is non-null.
        if (accepted) drag.onDrop(note, target!!)
        drag.clear()
    }
    CompositionLocalProvider(LocalRecordingDrag provides drag) {
        Box(modifier.onGloballyPositioned { containerBounds.value = it.boundsInRoot() }) {
            // The content is drawn into the glass capture layer that the floating copy's
            // `liveGlass` samples.
            Box(Modifier.matchParentSize().glassCapture(LocalGlassLayers.current.timetable)) { content() }
            // Everything below is drawn only while a note is being dragged.
            val dragged = drag.note ?: return@Box
            // The pill registers as a folder zone under `RecordingUnfiledTarget`, which outranks
            // every other zone in `recordingDropTarget`.
            GlassSurface(
                Modifier.align(Alignment.BottomCenter).padding(bottom = with(density) { dockClearance.toDp() } + 12.dp).widthIn(max = 320.dp).fillMaxWidth(.85f).recordingDropZone(RecordingUnfiledTarget, true, drag).testTag("recording_unfiled_drop"),
                chatShape,
                surfaceColor
            ) {
                Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    DesignIcon("folder-open", tint = iconColor)
                    Text(if (drag.hover?.key == RecordingUnfiledTarget) recordingCopy("松开移到未分类", "Release to move to Unfiled") else recordingCopy("拖到这里移出文件夹", "Drop here to move out"), color = ink)
                }
            }
            DisposableEffect(dragged.id) { RecordingUnfiledZoneDisposable(drag) }
            val previewZone = remember(dragged.id) { mutableStateOf<RecordingDropZone?>(null) }
            // Keeps the last merge target, so the preview still has bounds while it fades out
            // after the merge stops being ready.
            if (drag.mergeReady) SideEffect { previewZone.value = drag.hover }
            val previewAlpha by animateFloatAsState(if (drag.mergeReady && !drag.released) 1f else 0f, tween(140), label = "folderPreviewAlpha")
            previewZone.value?.takeIf { previewAlpha > .01f }?.let { zone ->
                GlassSurface(
                    Modifier.offset { IntOffset((zone.bounds.left - containerBounds.value.left - 10.dp.toPx()).toInt(), (zone.bounds.top - containerBounds.value.top - 10.dp.toPx()).toInt()) }
                        .width(with(density) { zone.bounds.width.toDp() } + 20.dp).height(with(density) { zone.bounds.height.toDp() } + 20.dp)
                        .graphicsLayer { alpha = previewAlpha; scaleX = .96f + previewAlpha * .04f; scaleY = scaleX }
                        .testTag("recording_folder_preview"),
                    chatShape, surfaceColor,
                    border = BorderStroke(2.dp, iconColor)
                ) {}
                // The label sits 42dp above the target row, aligned with its left edge.
                Row(
                    Modifier.offset { IntOffset((zone.bounds.left - containerBounds.value.left).toInt(), (zone.bounds.top - containerBounds.value.top - 42.dp.toPx()).toInt()) }
                        .graphicsLayer { alpha = previewAlpha }
                        .background(surfaceColor, chatShape).padding(horizontal = 12.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    DesignIcon("folder-plus", modifier = Modifier.size(20.dp), tint = iconColor)
                    Text(recordingCopy("新建文件夹 · 2 份录音", "New folder · 2 recordings"), color = ink, fontSize = 12.sp)
                }
            }
            // The line sits 5dp below the row when inserting after and 7dp above it otherwise, and
            // springs between the two.
            drag.insertion?.takeIf { !drag.released }?.let { insertion ->
                val animatedLine by animateFloatAsState(
                    if (insertion.insertAfter == true) insertion.bounds.bottom + with(density) { 5.dp.toPx() }
                    else insertion.bounds.top - with(density) { 7.dp.toPx() },
                    spring(dampingRatio = .86f, stiffness = 600f), label = "recordingInsertY"
                )
                Box(
                    Modifier.offset {
                        IntOffset(
                            (insertion.bounds.left - containerBounds.value.left).toInt(),
                            (animatedLine - containerBounds.value.top).toInt()
                        )
                    }.width(with(density) { insertion.bounds.width.toDp() }).height(3.dp)
                        .background(iconColor, RoundedCornerShape(2.dp))
                        .testTag("recording_insertion_preview")
                )
            }
            val current = settle.value
            val target = drag.hover
            // Repeats the release test so that, during the settle, the copy aims where the drop
            // will actually land.
            val accepted = !drag.cancelled &&
                containerBounds.value.contains(drag.point) &&
                drag.point.y < containerBounds.value.bottom - dockClearance &&
                target != null &&
                (target.folder || drag.mergeReady || target.insertAfter != null)
            // A rejected drop returns to the dragged row's current zone, falling back to the rect
            // captured at start.
            val targetBounds = if (accepted) drag.hover!!.bounds else drag.zones[dragged.id]?.bounds ?: drag.source
            val finger = drag.point - drag.grab
            // After release the overlay glides from the finger to its final bounds.
            val position = finger + ((if (drag.released) targetBounds.topLeft else finger) - finger) * current
            // Velocity in dp per unit, clamped to ±9 horizontally and ±7 vertically, drives the
            // corner skew.
            val stretchX by animateFloatAsState((drag.velocity.x / density.density).coerceIn(-9f, 9f), spring(dampingRatio = .72f, stiffness = 520f), label = "dragBorderX")
            val stretchY by animateFloatAsState((drag.velocity.y / density.density).coerceIn(-7f, 7f), spring(dampingRatio = .72f, stiffness = 520f), label = "dragBorderY")
            Box(
                Modifier.offset {
                    IntOffset(
                        (position.x - containerBounds.value.left).toInt(),
                        (position.y - containerBounds.value.top - 6.dp.toPx() * lift.value * (1f - current)).toInt()
                    )
                }
                    .width(with(density) { drag.source.width.toDp() })
                    .height(with(density) { drag.source.height.toDp() })
                    .graphicsLayer { alpha = 1f - current * .35f }
                    .testTag("recording_drag_overlay")
            ) {
                // Opposite corners skew with motion. stretchX 9 gives topStart 27.6dp and topEnd
                // 20.4dp.
                val shape = RoundedCornerShape(
                    topStart = (24f + stretchX * .4f).dp,
                    topEnd = (24f - stretchX * .4f).dp,
                    bottomEnd = (24f + stretchY * .5f).dp,
                    bottomStart = (24f - stretchY * .5f).dp
                )
                val floatingModifier = Modifier.matchParentSize().graphicsLayer {
                    // Lift adds up to 1.8% scale while held, and stretch adds up to about 1.4%
                    // (9·0.0016).
                    scaleX = 1f + lift.value * .018f * (1f - current) + abs(stretchX) * .0016f
                    scaleY = 1f + lift.value * .018f * (1f - current) + abs(stretchY) * .0016f
                    this.shape = shape
                    // The shadow grows with lift and vanishes as the copy settles.
                    shadowElevation = 18.dp.toPx() * lift.value * (1f - current)
                }.liveGlass(shape, surfaceColor, LocalGlassLayers.current.timetable, alpha = 0.8f)
                    .background(if (LocalGlassEnabled.current) Color.Transparent else surfaceColor, shape)
                    .glassHighlight(shape)
                Box(floatingModifier)
                CompositionLocalProvider(LocalContentColor provides ink) {
                    // Uses the file state captured at drag start, computing one from context only
                    // when none was stored.
                    RecordingRowBody(dragged, drag.fileState ?: recordingFileState(LocalContext.current, dragged), true, null)
                }
            }
        }
    }
}

/**
 * Without a drag state the modifier is returned unchanged. Otherwise the element's root bounds are
 * stored under `key` after each layout, replacing the entry only when it differs.
 */
fun Modifier.recordingDropZone(key: String, folder: Boolean, drag: RecordingDragState?, parent: String? = null): Modifier {
    drag ?: return this
    return onGloballyPositioned {
        val zone = RecordingDropZone(key, folder, it.boundsInRoot(), parent)
        if (drag.zones[key] != zone) drag.zones[key] = zone
    }
}
