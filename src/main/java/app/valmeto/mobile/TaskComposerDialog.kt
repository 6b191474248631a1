/*
 * Shows a full-screen dialog whose card grows out of an anchor rectangle into a centered panel,
 * then shrinks back into it when closing. One Animatable progress value, from 0 to 1, drives the
 * scrim alpha, the card's position, size, corner radius and color, and the crossfade from a "+"
 * glyph to the caller's content. The caller sets closing to true to start the shrink, and onClosed
 * runs once it finishes. onClose is only a request, sent by scrim taps, dialog dismissal or a
 * rightward drag from the card's left edge.
 */
package app.valmeto.mobile

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.first

@Composable
fun TaskComposerDialog(anchor: Rect?, closing: Boolean, onClose: () -> Unit, onClosed: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // Starts at 0 so the first frame draws the card at the anchor's bounds.
    val progress = remember { Animatable(0f) }
    val windowGlassFrame = rememberWindowGlassFrame()
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)) {
        val view = LocalView.current
        // Runs after each composition and turns off the window's own dim and animations, so only
        // the scrim and morph below are seen.
        SideEffect {
            (view.parent as? DialogWindowProvider)?.window?.apply {
                setDimAmount(0f)
                @Suppress("DEPRECATION") setWindowAnimations(0)
            }
        }
        // Restarts whenever closing changes, and animateTo continues from the current value, so a
        // close during opening reverses from mid-way.
        LaunchedEffect(closing) {
            if (!closing) {
                // Give the glass frame a short moment to appear before opening.
                withTimeoutOrNull(400) { snapshotFlow { windowGlassFrame.value }.first { it != null } }
                // Waits one more frame so the collapsed state is drawn before the animation
                // begins.
                withFrameNanos {}
            }
            progress.animateTo(if (closing) 0f else 1f, courseMotion(closing))
            // Runs only if the shrink completes; if closing flips back first, the cancelled effect
            // never reaches this line.
            if (closing) onClosed()
        }
        CompositionLocalProvider(LocalWindowGlassFrame provides windowGlassFrame, LocalGlassPopup provides true) {
            // The scrim reaches 38% black when fully open, and a tap anywhere outside the card
            // asks to close.
            BoxWithConstraints(Modifier.fillMaxSize().imePadding().background(Color.Black.copy(alpha = progress.value * .38f)).clickable(onClick = onClose)) {
                val density = LocalDensity.current
                val amount = progress.value
                // For example, a 360dp-wide window gives min(328dp, 420dp) = 328dp.
                val targetWidth = minOf(maxWidth - 32.dp, 420.dp); val targetHeight = minOf(maxHeight - 48.dp, 540.dp)
                val sourceLeft = with(density) { (anchor?.left ?: 0f).toDp() }; val sourceTop = with(density) { (anchor?.top ?: 0f).toDp() }
                // With no anchor, the card grows from a 100-pixel square at the top-left corner.
                val sourceWidth = with(density) { (anchor?.let { it.right - it.left } ?: 100f).toDp() }; val sourceHeight = with(density) { (anchor?.let { it.bottom - it.top } ?: 100f).toDp() }
                // Linear interpolation: a 56dp source and 328dp target give 192dp at amount 0.5.
                val width = sourceWidth + (targetWidth - sourceWidth) * amount; val height = sourceHeight + (targetHeight - sourceHeight) * amount
                val dialogLeft = (maxWidth - targetWidth) / 2; val dialogTop = (maxHeight - targetHeight) / 2
                val left = sourceLeft + (dialogLeft - sourceLeft) * amount; val top = sourceTop + (dialogTop - sourceTop) * amount
                var dragX by remember { mutableFloatStateOf(0f) }
                // The empty clickable keeps taps on the card from reaching the scrim's close
                // handler. Keying on closing restarts the gesture detector when closing changes.
                GlassSurface(Modifier.offset { IntOffset(left.roundToPx(), top.roundToPx()) }.size(width, height).clickable(onClick = {}).pointerInput(closing) {
                    detectHorizontalDragGestures(
                        onDragStart = { dragX = 0f },
                        onDragEnd = { if (dragX > 70.dp.toPx()) onClose() },
                        onHorizontalDrag = { change, delta -> if (change.position.x < 80.dp.toPx() || dragX > 0f) { dragX += delta; change.consume() } },
                    )
                }, RoundedCornerShape((38f - 14f * amount).dp), lerp(Brand, SurfaceColor, amount)) {
                    // The "+" fades out over the first 35% of progress, so it is at half alpha
                    // when amount is 0.175.
                    if (amount < .35f) Box(Modifier.fillMaxSize().graphicsLayer { alpha = 1f - amount / .35f }, Alignment.Center) {
                        Text("+", color = OnBrand, style = MaterialTheme.typography.headlineLarge)
                    }
                    // Content is always laid out at the full target size, so it does not reflow
                    // while the card resizes. It fades in from 0.35 to 1, reaching half alpha at
                    // 0.675.
                    Column(Modifier.wrapContentSize(Alignment.TopStart, unbounded = true).requiredSize(targetWidth, targetHeight).padding(20.dp).graphicsLayer { alpha = ((progress.value - .35f) / .65f).coerceIn(0f, 1f) }.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp), content = content)
                }
            }
        }
    }
}
