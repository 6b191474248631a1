/*
 * Captures the window's own content after each redraw with PixelCopy and publishes it as a shared
 * frame, which `windowGlass` draws behind each element as a glass background.
 * `rememberWindowGlassFrame` uses the dialog's window when hosted in a dialog and the activity's
 * window otherwise. It shrinks every capture to at most 1024 pixels per axis and, below Android
 * 12, blurs it once in the background. `windowGlass` reads whatever state `LocalWindowGlassFrame`
 * holds and shifts the frame by its own screen position, so the pixels under the element line up.
 * With the default null state it fills with the surface color instead.
 */
package app.valmeto.mobile

import android.graphics.Bitmap
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.ViewTreeObserver
import androidx.activity.compose.LocalActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionOnScreen
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogWindowProvider
import com.kyant.backdrop.backdrops.rememberCanvasBackdrop
import com.kyant.backdrop.drawBackdrop
import com.kyant.backdrop.effects.blur
import com.kyant.backdrop.effects.lens
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import kotlin.math.abs

/**
 * One captured frame of the window: [bitmap] (scaled down, pre-blurred below Android 12), the
 * decor view's [width] and [height], and its screen position [left], [top].
 */
class WindowGlassFrame(val bitmap: Bitmap, val width: Int, val height: Int, val left: Int, val top: Int)

/**
 * 本窗口共享的玻璃采样帧。Android 12 以下该帧是预先模糊过的位图。
 */
val LocalWindowGlassFrame = compositionLocalOf<State<WindowGlassFrame?>> { mutableStateOf(null) }

/**
 * 为本窗口提供共享玻璃采样帧：每次窗口重绘后用 PixelCopy 截取本窗口内容。
 * 非玻璃模式下值始终为 null。
 */
@Composable
fun rememberWindowGlassFrame(): State<WindowGlassFrame?> {
    val hostActivity = LocalActivity.current
    val hostView = LocalView.current
    // 位于 Dialog 内时取对话框自己的窗口作为 PixelCopy 源与坐标系，否则用 Activity 的窗口。
    val dialogWindowProvider = hostView.parent as? DialogWindowProvider
    // With no window available the producer returns at once and the value stays at its initial
    // null.
    val targetWindow = dialogWindowProvider?.window ?: hostActivity?.window
    val glassEnabled = LocalGlassEnabled.current
    // 外观设置里的 cardBlur（0-1）换算成模糊半径 0-40。
    val appearance = LocalAppearanceSettings.current
    // For example, a cardBlur of 0.5 gives a radius of 20.
    val frostRadius = appearance.cardBlur.coerceIn(0f, 1f) * 40f
    // 只有 Android 12 以下会预先模糊冻结帧，所以半径只在那里参与重启采样。
    val legacyGlassRadius = if (Build.VERSION.SDK_INT < 31) frostRadius else 0f
    val needsFilter = Build.VERSION.SDK_INT < 31
    // Any change to these three keys cancels the running loop and starts a new one.
    return produceState<WindowGlassFrame?>(initialValue = null, targetWindow, glassEnabled, legacyGlassRadius) {
        val w = targetWindow ?: return@produceState
        if (!glassEnabled) return@produceState
        val decor = w.decorView
        // Conflated, so many draws between two captures collapse into one pending signal, and
        // trySend never blocks the draw listener.
        val redraws = Channel<Unit>(Channel.CONFLATED)
        val observer = decor.viewTreeObserver
        val listener = ViewTreeObserver.OnDrawListener { redraws.trySend(Unit) }
        observer.addOnDrawListener(listener)
        // Queues one signal up front, so the first capture happens without waiting for a draw.
        redraws.trySend(Unit)
        try {
            for (signal in redraws) {
                // 等到下一帧再采样，让本次绘制先落地。
                withFrameNanos { }
                val vw = decor.width
                val vh = decor.height
                // Skips the capture until the decor view has a size.
                if (vw <= 0 || vh <= 0) continue
                // 逐帧重新取屏幕坐标；origin 与 targetWindow 属于同一窗口的 decorView。
                val origin = IntArray(2)
                decor.getLocationOnScreen(origin)
                // 缩放到单轴不超过 1024 再 PixelCopy。
                val scale = minOf(1f, 1024f / maxOf(vw, vh))
                val bw = (vw * scale).toInt().coerceAtLeast(1)
                val bh = (vh * scale).toInt().coerceAtLeast(1)
                val bitmap = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888)
                val status = suspendCancellableCoroutine { cont ->
                    try {
                        // The callback runs on the main looper. If the coroutine was cancelled
                        // before it fires, the bitmap is recycled here, because nobody will
                        // receive it.
                        PixelCopy.request(w, bitmap, PixelCopy.OnPixelCopyFinishedListener { result ->
                            if (cont.isActive) {
                                cont.resume(result)
                            } else {
                                bitmap.recycle()
                            }
                        }, Handler(Looper.getMainLooper()))
                    } catch (_: Throwable) {
                        // A request that throws counts as a failed copy, so the loop moves on to
                        // the next signal.
                        if (cont.isActive) cont.resume(PixelCopy.ERROR_SOURCE_INVALID)
                    }
                }
                if (status != PixelCopy.SUCCESS) {
                    bitmap.recycle()
                    continue
                }
                // Android 12 以下：把冻结帧预先模糊成一张位图，供所有卡片/按钮直接复用。
                val effective = if (needsFilter) {
                    val filtered = withContext(Dispatchers.Default) {
                        // The radius is converted from dp to pixels and multiplied by the scale to
                        // match the smaller bitmap. For example, 20 dp at density 3 and scale
                        // 0.4267 gives 25.
                        FrostedBitmap.create(bitmap, (frostRadius * decor.resources.displayMetrics.density * scale).toInt(), 1024)
                    }
                    bitmap.recycle()
                    filtered
                } else bitmap
                // The width and height are the decor view's sizes, not the bitmap's, so drawers
                // stretch the bitmap back to full window size.
                value = WindowGlassFrame(effective, vw, vh, origin[0], origin[1])
            }
        } finally {
            // Removing a listener from an observer that is no longer alive throws, hence the
            // check.
            if (observer.isAlive) observer.removeOnDrawListener(listener)
            redraws.close()
        }
    }
}

/**
 * 用本窗口共享的玻璃采样帧给元素绘制玻璃背景，并按外观设置叠加模糊、透镜和明暗。
 */
@Composable
fun Modifier.windowGlass(shape: Shape, tint: Color): Modifier {
    val frame = LocalWindowGlassFrame.current
    val glassView = LocalView.current
    // 拿到新帧时请求重绘一次，让画面跟上采样帧。
    val frameValue = frame.value
    // Keyed on the frame object, so each newly published frame requests one redraw of the view.
    LaunchedEffect(frameValue) {
        if (frame.value != null) glassView.postInvalidateOnAnimation()
    }
    val liquidEnabled = LocalLiquidEnabled.current
    val surfaceColor = Color(LocalAppPalette.current.surface)
    // 卡片明暗：cardTone -1（叠黑）到 1（叠白）。
    val settings = LocalAppearanceSettings.current
    val tone = settings.cardTone.coerceIn(-1f, 1f)
    // 卡片模糊强度：cardBlur 0 不模糊，1 最高强度 40。
    val cardRadius = settings.cardBlur.coerceIn(0f, 1f) * 40f
    // 本元素在屏幕上的位置，用于把采样帧对齐到元素下方。
    val screenOffset = remember { mutableStateOf(Offset.Zero) }
    val backdrop = rememberCanvasBackdrop {
      // 帧就绪时按屏幕位置对齐绘制采样帧，否则用表面色填充。
      val frameState = frame.value
      if (frameState != null) {
        val image = frameState.bitmap.asImageBitmap()
        // For example, an element at screen (100, 500) over a frame at (0, 0) draws the image at
        // (-100, -500), which puts the pixel under the element's corner at the backdrop origin.
        val dx = -(screenOffset.value.x - frameState.left).toInt()
        val dy = -(screenOffset.value.y - frameState.top).toInt()
        drawImage(image = image, dstOffset = IntOffset(dx, dy), dstSize = IntSize(frameState.width, frameState.height), filterQuality = FilterQuality.Medium)
      } else {
        drawRect(color = surfaceColor)
      }
    }
    return this
        .clip(shape)
        .onGloballyPositioned { screenOffset.value = it.positionOnScreen() }
        .drawBackdrop(
            backdrop = backdrop,
            shape = { shape },
            effects = {
                blur(cardRadius.dp.toPx())
                // 开启液态效果时在模糊之上叠加透镜折射。
                if (liquidEnabled) {
                    // The refraction height is capped at 30% of the element's smaller side. For
                    // example, a 100 px tall card gets at most 30 px.
                    lens(
                        refractionHeight = CourseGlassMaterial.refractionHeightDp.dp.toPx().coerceAtMost(size.minDimension * 0.3f),
                        refractionAmount = CourseGlassMaterial.refractionAmountDp.dp.toPx(),
                        depthEffect = true,
                    )
                }
            },
            highlight = null,
            shadow = null,
            // 明暗叠加：tone 为负叠黑，为正叠白，透明度随 |tone| 增大。
            onDrawFront = {
                drawRect((if (tone < 0f) Color.Black else Color.White).copy(alpha = abs(tone) * 0.8f))
            },
        )
}
