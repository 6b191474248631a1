/*
 * Draws a course block's drop shadow only outside its rounded rectangle. amount scales the blur,
 * the downward offset and the alpha together; at amount 1 the blur is 18dp, the offset is 9dp and
 * the alpha is 65.
 */
package app.valmeto.mobile

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import java.util.concurrent.Executors

/**
 * Single daemon worker at slightly below normal priority, so queued tasks run one at a time.
 */
private val BackdropExecutor = Executors.newSingleThreadExecutor { task ->
    Thread(task, "valmeto-timetable-blur").apply { isDaemon = true; priority = Thread.NORM_PRIORITY - 1 }
}

fun drawCourseShadow(
    canvas: Canvas,
    r: RectF,
    radius: Float,
    density: Float,
    amount: Float,
    paint: Paint
) {
    // Returning before save keeps save and restore paired.
    if (amount <= 0f) return
    canvas.save()
    // 阴影不能穿进课程底色：先构造与课程完全同形的空心裁剪，再只渲染外侧模糊。
    val cookieHole = Path().apply { addRoundRect(r, radius, radius, Path.Direction.CW) }
    canvas.clipOutPath(cookieHole)
    paint.style = Paint.Style.FILL
    paint.pathEffect = null
    paint.color = Color.BLACK
    paint.setShadowLayer(
        (4f + amount * 14f) * density,
        0f,
        (2f + amount * 7f) * density,
        Color.argb((amount * 65f).toInt(), 0, 0, 0)
    )
    canvas.drawRoundRect(r, radius, radius, paint)
    // The paint is passed in by the caller, so the shadow is cleared afterwards; restore then
    // removes the clip.
    paint.clearShadowLayer()
    canvas.restore()
}
