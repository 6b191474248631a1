package app.valmeto.mobile

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri

/** What the widgets read of their background image. */
object WidgetMaterials {
    /** The mean relative luminance (0 dark - 1 light) of an image, read from a small sample of it; 0.5 when it can't be read. */
    fun imageLuminance(context: Context, uri: String): Float {
        val options = BitmapFactory.Options().apply { inSampleSize = 16 }
        val bitmap = runCatching { context.contentResolver.openInputStream(Uri.parse(uri))?.use { BitmapFactory.decodeStream(it, null, options) } }
            .getOrNull() ?: return 0.5f
        var sum = 0f
        for (y in 0 until bitmap.height) for (x in 0 until bitmap.width) {
            val c = bitmap.getPixel(x, y)
            sum += (0.2126f * Color.red(c) + 0.7152f * Color.green(c) + 0.0722f * Color.blue(c)) / 255f
        }
        return sum / (bitmap.width * bitmap.height)
    }
}
