/*
 * Draws a five-tab bottom navigation bar, maps the current screen key to a highlighted tab, and
 * passes tab choices to onNavigate. FloatingDock calls MeasuredFloatingDock with a no-op height
 * callback. MeasuredFloatingDock places DockBar at the bottom centre and reports the height it
 * measures. In the "liquid" style, DockBar adds a sliding indicator whose position is a fractional
 * tab index held by an Animatable. Horizontal drags can move that indicator directly, and
 * releasing picks the nearest tab. The tab columns report their measured bounds back to the
 * indicator so it can line up with them.
 */
package app.valmeto.mobile

import android.annotation.SuppressLint
import android.os.Build
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import com.kyant.backdrop.backdrops.layerBackdrop
import com.kyant.backdrop.backdrops.rememberCombinedBackdrop
import com.kyant.backdrop.backdrops.rememberLayerBackdrop
import com.kyant.backdrop.drawBackdrop
import com.kyant.backdrop.effects.lens
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Passes an empty callback, so changes in the dock's measured height are ignored.
 */
@Composable
fun FloatingDock(screen: String, onNavigate: (String) -> Unit) {
    MeasuredFloatingDock(screen, onNavigate) {}
}

/**
 * onContentHeight runs on every global layout pass of the inner box. The modifier sits before
 * navigationBarsPadding and padding, so the height it reports includes the navigation-bar inset
 * and the 10dp bottom gap.
 */
@Composable
fun MeasuredFloatingDock(screen: String, onNavigate: (String) -> Unit, onContentHeight: (Dp) -> Unit) {
    val density = LocalDensity.current
    val dockStyle = LocalAppearanceSettings.current.dockStyle
    Box(
        Modifier
            .fillMaxWidth()
            .testTag("floating-dock"),
        contentAlignment = Alignment.TopStart,
    ) {
        // In non-liquid styles, EdgeBlur is 152dp plus the bottom inset, which is taller than the
        // 84dp dock plus padding, so it sets the outer box height.
        if (dockStyle != "liquid") {
            EdgeBlur(Modifier.fillMaxWidth().height(152.dp + WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()))
        }
        // widthIn before fillMaxWidth caps the width at 460dp, and BottomCenter centres the dock
        // on wider screens.
        Box(
            Modifier
                .align(Alignment.BottomCenter)
                .widthIn(max = 460.dp)
                .fillMaxWidth()
                .onGloballyPositioned { onContentHeight(with(density) { it.size.height.toDp() }) }
                .navigationBarsPadding()
                .padding(horizontal = 12.dp)
                .padding(bottom = 10.dp),
        ) { DockBar(screen, onNavigate, dockStyle) }
    }
}

@SuppressLint("UnusedBoxWithConstraintsScope")
@Composable
fun DockBar(screen: String, onNavigate: (String) -> Unit, style: String, preview: Boolean = false) {
    // Sub-screens highlight their parent tab; for example, "notebook_detail" highlights
    // "notebooks". Any other key passes through unchanged.
    val active = when (screen) {
        "ics_import" -> "recognize"
        "notebook_detail" -> "notebooks"
        "schools", "import_hub" -> "recognize"
        else -> screen
    }
    val isLiquid = style == "liquid"
    // List order sets each tab's index for the indicator, and the English labels below are picked
    // by that same index.
    val items = listOf(
        Triple("home", "课表", R.drawable.ic_calendar), Triple("recognize", "识别", R.drawable.ic_scan),
        Triple("record", "录音", R.drawable.ic_mic), Triple("notebooks", "笔记", R.drawable.ic_notes),
        Triple("settings", "设置", R.drawable.ic_settings),
    )
    // An unmatched key gives -1, which is raised to 0, so the indicator rests on the first tab
    // even though no tab counts as selected.
    val activeIndex = items.indexOfFirst { it.first == active }.coerceAtLeast(0)
    // Holds the indicator position in tab units; for example, 2.5 is halfway between the third and
    // fourth tabs. Only the initial value comes from here, and later moves come from the effect
    // below.
    val liquid = remember { Animatable(activeIndex.toFloat()) }
    var indicatorDragging by remember { mutableStateOf(false) }
    // Records that a drag happened, so that on release the effect knows it must snap to the
    // dragged position first.
    var wasIndicatorDragging by remember { mutableStateOf(false) }
    // Position written by the drag callbacks while a drag is active, also in tab units.
    var indicatorTarget by remember { mutableFloatStateOf(activeIndex.toFloat()) }
    // Size of the last drag step measured in item widths, which feeds the horizontal squish.
    var indicatorVelocityFraction by remember { mutableFloatStateOf(0f) }
    // Through these holders, the pointerInput block, which restarts only when the item width
    // changes, reads the latest callback and active index.
    val onNavigateState = rememberUpdatedState(onNavigate)
    val activeIndexState = rememberUpdatedState(activeIndex)
    // Goes from 0 to 1 while dragging, which grows the indicator, its lens, its tint and the
    // selected icon.
    val indicatorPressRaw by animateFloatAsState(if (indicatorDragging) 1f else 0f, spring(0.7f, 350f), label = "dockPress")
    // Restarts whenever the active tab or the drag flag changes, which cancels any animateTo still
    // running.
    LaunchedEffect(activeIndex, indicatorDragging) {
        if (indicatorDragging) {
            wasIndicatorDragging = true
            liquid.stop()
        } else {
            if (wasIndicatorDragging) {
                // Hand off the last touch frame to the real Animatable so the indicator does not jump on release.
                liquid.snapTo(indicatorTarget)
                wasIndicatorDragging = false
            }
            // Springs to the active tab with damping 0.68, stiffness 380 and a visibility
            // threshold of 0.001 tab units.
            liquid.animateTo(activeIndex.toFloat(), spring(0.68f, 380f, 0.001f))
        }
    }
    val liquidValue = if (indicatorDragging) indicatorTarget else liquid.value
    // When not dragging, speed is turned into squish; for example, a velocity of 3 tabs per second
    // gives 3/30 = 0.1. The result is capped at 0.2.
    val squish = (if (indicatorDragging) indicatorVelocityFraction else abs(liquid.velocity) / 30f).coerceIn(0f, 0.2f)
    // Corners at 50 percent make a capsule shape.
    val itemShape = RoundedCornerShape(50)
    // Captures the tab row, which is drawn into it below, so the indicator's backdrop can draw the
    // icons beneath it.
    val contentBackdrop = rememberLayerBackdrop()
    val dockModifier = if (isLiquid) Modifier
        .liveGlass(itemShape, surfaceColor, LocalGlassLayers.current.page, 8.dp, tintAlpha = 0.25f)
        .glassHighlight(itemShape) else Modifier
    BoxWithConstraints(
        Modifier
            .fillMaxWidth()
            .height(if (preview) 48.dp else if (isLiquid) 64.dp else 84.dp)
            .testTag("dock-style-$style"),
    ) {
        // matchParentSize paints the glass background behind the padded content without changing
        // the size.
        if (isLiquid) Box(Modifier.matchParentSize().then(dockModifier))
        val density = LocalDensity.current
        BoxWithConstraints(
            Modifier
                .fillMaxSize()
                .padding(horizontal = if (isLiquid) 10.dp else 0.dp, vertical = if (isLiquid) (if (preview) 6.dp else 8.dp) else 0.dp)
                .testTag("dock-inner"),
        ) {
            // Equal share of the padded width, used as a fallback until real column bounds are
            // measured.
            val itemWidth = maxWidth / items.size
            val itemWidthPx = with(density) { itemWidth.toPx() }
            // Starts as empty rects and is filled by each column's layout callback. Until every
            // width is above zero, the fallback geometry is used.
            var itemBounds by remember { mutableStateOf(List(items.size) { Rect.Zero }) }
            // Horizontal drags move the indicator; releasing settles on the nearest tab.
            val contentGesture = if (isLiquid && !preview) Modifier.pointerInput(itemWidthPx) {
                val lastIndex = items.lastIndex.toFloat()
                // On start, the drag picks up from the animated position. On end, it rounds to the
                // nearest tab (2.6 becomes 3) and navigates only if that differs from the active
                // tab. Cancel just ends the drag and leaves the tab unchanged.
                detectHorizontalDragGestures(
                    onDragStart = {
                        indicatorTarget = liquid.value
                        indicatorVelocityFraction = 0f
                        indicatorDragging = true
                    },
                    onDragEnd = {
                        val target = indicatorTarget.roundToInt().coerceIn(0, items.lastIndex)
                        indicatorVelocityFraction = 0f
                        indicatorDragging = false
                        if (target != activeIndexState.value) onNavigateState.value(items[target].first)
                    },
                    onDragCancel = {
                        indicatorVelocityFraction = 0f
                        indicatorDragging = false
                    },
                ) { change, dragAmount ->
                    change.consume()
                    // Converts pixels to tabs; for example, a 40px step with 80px items adds 0.5.
                    // The result is clamped to the first and last tab.
                    indicatorTarget = (indicatorTarget + dragAmount / itemWidthPx).coerceIn(0f, lastIndex)
                    indicatorVelocityFraction = abs(dragAmount) / itemWidthPx
                }
            } else Modifier
            Box(Modifier.fillMaxSize().then(contentGesture)) {
                if (isLiquid) {
                    // base is capped at lastIndex - 1, so base + 1 is always a valid index. A
                    // value of 4 gives base 3 and progress 1, which is the last tab.
                    val base = liquidValue.toInt().coerceIn(0, items.lastIndex - 1)
                    val progress = liquidValue - base
                    val bounds = itemBounds
                    // Interpolates between measured centres; for example, 1.25 gives c1 + 0.25 ×
                    // (c2 − c1). The fallback with 80px items gives 80 × 1.75 = 140px.
                    val pillCenterPx = if (bounds.all { it.width > 0f }) bounds[base].center.x + (bounds[base + 1].center.x - bounds[base].center.x) * progress else itemWidthPx * (0.5f + liquidValue)
                    // The narrowest measured column sets the width, so the capsule never exceeds
                    // any tab.
                    val indicatorWidth = if (bounds.all { it.width > 0f }) with(density) { bounds.minOf { it.width }.toDp() } else itemWidth
                    val dockLayers = LocalLiquidLayers.current
                    val selectionColor = iconColor
                    // Live lens rendering needs the setting enabled, non-null liquid layers and
                    // API 31 or higher; otherwise liveGlass is used.
                    val useLiveLiquid = LocalLiquidEnabled.current && dockLayers != null && Build.VERSION.SDK_INT >= 31
                    val indicatorBackdrop = if (useLiveLiquid) {
                        // The useLiveLiquid check guarantees dockLayers is non-null here.
                        val combinedBackdrop = rememberCombinedBackdrop(dockLayers!!.landscape, dockLayers.page, contentBackdrop)
                        // The lens sizes grow with press, from 6dp and 4dp at rest to 22dp and
                        // 32dp at full press, while the surface tint alpha falls from 0.10 to
                        // 0.04.
                        Modifier.drawBackdrop(
                            backdrop = combinedBackdrop,
                            shape = { itemShape },
                            effects = { val press = indicatorPressRaw; lens((6f + press * 16f).dp.toPx(), (4f + press * 28f).dp.toPx(), chromaticAberration = true) },
                            null,
                            null,
                            onDrawSurface = { drawRect(selectionColor.copy(alpha = 0.10f - indicatorPressRaw * 0.06f)) },
                        )
                    } else Modifier.liveGlass(
                        itemShape, selectionColor, LocalGlassLayers.current.page,
                        tintAlpha = 0.18f + indicatorPressRaw * 0.18f,
                    )
                    // The box is laid out at x = 0, so subtracting half its width centres it on
                    // pillCenterPx. At full press, scaleX is 1.35 + squish and scaleY is 1.42.
                    // zIndex draws it above the row declared after it.
                    Box(
                        Modifier
                            .width(indicatorWidth)
                            .height(this@BoxWithConstraints.maxHeight)
                            .graphicsLayer { translationX = pillCenterPx - with(density) { indicatorWidth.toPx() } / 2f; scaleX = 1f + squish + indicatorPressRaw * 0.35f; scaleY = 1f + indicatorPressRaw * 0.42f }
                            .zIndex(1f)
                            .then(indicatorBackdrop)
                            .glassHighlight(itemShape, 1f + indicatorPressRaw)
                            .testTag("dock-selection"),
                    )
                }
                // Recorded into contentBackdrop for the indicator lens. selectableGroup groups the
                // tabs for accessibility.
                Row(
                    Modifier
                        .fillMaxSize()
                        .layerBackdrop(contentBackdrop)
                        .selectableGroup(),
                    verticalAlignment = Alignment.Top,
                ) {
                    items.forEachIndexed { index, (key, zh, icon) ->
                        val selected = active == key
                        // Selected ink is fully opaque and other tabs are at 80 percent, changing
                        // over 240ms.
                        val animatedDockInk by animateColorAsState(
                            targetValue = iconColor.copy(alpha = if (selected) 1f else 0.80f),
                            animationSpec = tween(240),
                            label = "dockInk")
                        // The selected icon scales to 1.20, rising to 1.28 at full press.
                        val iconScale by animateFloatAsState(
                            targetValue = if (selected) 1.20f + indicatorPressRaw * 0.08f else 1f,
                            animationSpec = spring(dampingRatio = 0.88f, stiffness = 420f),
                            label = "dockScale")
                        // The underline is 18dp for the selected tab and shrinks to zero for the
                        // others.
                        val markerWidth by animateDpAsState(
                            targetValue = if (selected) 18.dp else 0.dp,
                            animationSpec = tween(220),
                            label = "dockMarker")
                        // With indication set to null, this source produces no ripple.
                        val interactionSource = remember { MutableInteractionSource() }
                        // weight(1f) gives equal columns. Each column stores its bounds relative
                        // to the row, which is the coordinate space pillCenterPx uses.
                        Column(
                            Modifier.weight(1f).fillMaxHeight().onGloballyPositioned { coordinates ->
                                val position = coordinates.positionInParent()
                                val bounds = Rect(position.x, position.y, position.x + coordinates.size.width, position.y + coordinates.size.height)
                                // The list is replaced only when a rect changes, which triggers
                                // recomposition without looping on equal bounds.
                                if (itemBounds[index] != bounds) itemBounds = itemBounds.toMutableList().also { it[index] = bounds }
                            }.testTag("dock-$key")
                            .selectable(
                                selected = selected,
                                interactionSource = interactionSource,
                                indication = null,
                                enabled = !preview && !indicatorDragging,
                                role = Role.Tab,
                                onClick = { if (!indicatorDragging) onNavigate(key) },
                            ),
                            verticalArrangement = Arrangement.spacedBy(if (preview) 2.dp else 4.dp, Alignment.CenterVertically),
                            horizontalAlignment = Alignment.CenterHorizontally) {
                            // In preview, the icon is 18dp and is not lifted.
                            AppIcon(
                                painterResource(icon),
                                null,
                                Modifier
                                    .size(if (preview) 18.dp else 24.dp)
                                    .graphicsLayer {
                                        scaleX = iconScale
                                        scaleY = iconScale
                                        // Lifts the selected icon by 2dp to make room above the
                                        // underline marker.
                                        translationY = if (selected && !preview) -2.dp.toPx() else 0f
                                    },
                                animatedDockInk,
                            )
                            // Labels are hidden in preview. The English label is taken by index
                            // from a list that must follow the item order.
                            if (!preview) Text(
                                if (AppLanguage.english) listOf("Home", "Recognize", "Record", "Notes", "Settings")[index] else zh,
                                color = animatedDockInk,
                                fontSize = 10.sp,
                                fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                                maxLines = 1)
                            // The underline marker takes the animated width from above and stays
                            // 3dp tall.
                            Box(Modifier.width(markerWidth).height(3.dp).background(iconColor, RoundedCornerShape(2.dp)))
                        }
                    }
                }
            }
        }
    }
}
