/*
 * Turns a long press followed by a horizontal drag on the dock into a continuous position measured
 * in cells, plus a smoothed speed, and on release navigates to the nearest entry. A drag counts
 * only when it starts on the cell of the currently selected module. The alive flag then gates the
 * drag and end callbacks. dragging stays true from a valid start until the drag ends or is
 * cancelled.
 */
package app.valmeto.mobile

import android.os.SystemClock
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * 把 dock 上长按后的横向拖动直接转成连续的 dragPosition。
 * alive=false 时不消费触摸事件。
 */
class DockGestureHandler(
    private val cellPixels: Float,
    private val travel: Animatable<Float, AnimationVector1D>,
    private val selectedNow: State<Int>,
    private val dragPosition: MutableFloatState,
    private val dragSpeed: MutableFloatState,
    private val dragging: MutableState<Boolean>,
    private val entries: List<Triple<String, String, Int>>,
    private val navigate: State<(String) -> Unit>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        var alive = false
        var lastUptime = 0L
        // The start cell is the x offset divided by the cell width and truncated; with 100 px
        // cells, x = 250 gives cell 2.
        detectDragGesturesAfterLongPress(onDragStart = { offset ->
            val cell = (offset.x / cellPixels).toInt()
            alive = cell == selectedNow.value // 仅从当前模块格起拖才启动
            if (alive) {
                // Starting from the animated travel value keeps the position continuous with what
                // is already on screen.
                dragPosition.floatValue = travel.value
                dragSpeed.floatValue = 0f
                lastUptime = SystemClock.uptimeMillis()
                dragging.value = true
            }
        }, onDragEnd = {
            if (alive) {
                // 松手吸附到最近格
                val target = dragPosition.floatValue.roundToInt().coerceIn(0, entries.lastIndex)
                // A position of 2.6 rounds to target 3, clamped to the last entry index.
                dragging.value = false
                alive = false
                navigate.value(entries[target].first)
            }
        }, onDragCancel = {
            dragging.value = false
            alive = false
        }) { change, dragAmount ->
            if (alive) {
                val now = SystemClock.uptimeMillis()
                // A floor of 1 ms keeps the speed division finite when two events share a
                // timestamp.
                val dt = maxOf(now - lastUptime, 1L)
                lastUptime = now
                // dragAmount.x 是像素 delta；速度按 dt 做指数平滑，位置按格累加
                val dx = dragAmount.x
                // dx = 50 px, 100 px cells and dt = 16 ms give 0.5 × 1000 / 16 / 30 ≈ 1.04.
                val instSpeed = abs(dx / cellPixels) * 1000f / dt / 30f
                dragSpeed.floatValue =
                    (dragSpeed.floatValue * 0.6f + instSpeed * 0.4f).coerceIn(0f, 0.2f)
                dragPosition.floatValue =
                    (dragPosition.floatValue + dx / cellPixels).coerceIn(0f, (entries.lastIndex).toFloat())
                // Consuming the change stops other handlers from also acting on this drag.
                change.consume()
            }
        }
    }
}
