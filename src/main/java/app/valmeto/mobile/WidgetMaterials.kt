package app.valmeto.mobile

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.net.Uri
import kotlin.math.abs
import kotlin.math.roundToInt

/** What the widgets read of their background image. */
object WidgetMaterials {
    private val skins = mapOf("forest" to R.raw.skin_forest, "ocean" to R.raw.skin_ocean, "dusk" to R.raw.skin_dusk)

    private fun decode(context: Context, uri: String, sample: Int): Bitmap? {
        val options = BitmapFactory.Options().apply { inSampleSize = sample }
        return runCatching { context.contentResolver.openInputStream(Uri.parse(uri))?.use { BitmapFactory.decodeStream(it, null, options) } }.getOrNull()
    }

    /** The mean relative luminance (0 dark - 1 light) of an image, read from a small sample of it; 0.5 when it can't be read. */
    fun imageLuminance(context: Context, uri: String): Float = decode(context, uri, 16)?.let(::luminance) ?: 0.5f

    private fun luminance(bitmap: Bitmap): Float {
        var sum = 0f
        for (y in 0 until bitmap.height) for (x in 0 until bitmap.width) {
            val c = bitmap.getPixel(x, y)
            sum += (0.2126f * Color.red(c) + 0.7152f * Color.green(c) + 0.0722f * Color.blue(c)) / 255f
        }
        return sum / (bitmap.width * bitmap.height)
    }

    /**
     * The picture behind the widget: in image mode the chosen image, frosted by widgetBlur; in
     * translucent mode the frosted skin image; null for a plain surface.
     */
    fun picture(context: Context, settings: Settings): Bitmap? = when (settings.widgetBackgroundMode) {
        "image" -> settings.widgetBackgroundUri?.let { decode(context, it, 4) }?.let { FrostedBitmap.create(it, (settings.widgetBlur * 24).roundToInt()) }
        "translucent" -> skins[settings.skin]?.let { FrostedBitmap.skin(context, it) }
        else -> null
    }

    /** The widget's background, width × height px: the picture cropped to fill, or the plain surface, toned, at the widget opacity, with the style's corners. */
    fun surface(context: Context, settings: Settings, picture: Bitmap?, width: Int, height: Int): Bitmap {
        val output = Bitmap.createBitmap(width.coerceAtLeast(1), height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        val bounds = RectF(0f, 0f, output.width.toFloat(), output.height.toFloat())
        val radius = settings.widgetStyle.normalized().cornerRadius * context.resources.displayMetrics.density
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = AppPalettes.light.surface }
        picture?.let {
            val scale = maxOf(bounds.width() / it.width, bounds.height() / it.height)
            paint.shader = BitmapShader(it, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP).apply {
                setLocalMatrix(Matrix().apply { setScale(scale, scale); postTranslate((bounds.width() - it.width * scale) / 2, (bounds.height() - it.height * scale) / 2) })
            }
        }
        canvas.saveLayerAlpha(bounds, (settings.widgetOpacity * 255).roundToInt())
        canvas.drawRoundRect(bounds, radius, radius, paint)
        val tone = settings.widgetBackgroundTone
        // Brighter lays white over the background, darker black.
        if (tone != 0f) canvas.drawRoundRect(bounds, radius, radius, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = if (tone > 0) Color.WHITE else Color.BLACK
            alpha = (abs(tone) * 160).roundToInt()
        })
        canvas.restore()
        return output
    }

    /** Dark text by the text mode, or on auto when the background is light after its tone. */
    fun darkText(settings: Settings, picture: Bitmap?): Boolean = when (settings.widgetTextMode) {
        "black" -> true
        "white" -> false
        else -> {
            val light = if (picture == null) 1f
                else settings.widgetImageLuminance.takeIf { settings.widgetBackgroundMode == "image" } ?: luminance(picture)
            light + settings.widgetBackgroundTone / 2 > 0.5f
        }
    }
}
