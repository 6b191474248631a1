/*
 * Draws the launcher drawable, inset, on a new transparent square bitmap for a notification's
 * large icon; without the drawable the bitmap stays blank.
 */
package app.valmeto.mobile

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas

import androidx.core.content.ContextCompat

internal object NotificationArtwork {
    fun large(context: Context): Bitmap {
        // This is 64 dp in pixels, floored at 64; density 3 gives 192.
        val size = (64f * context.resources.displayMetrics.density).toInt().coerceAtLeast(64)
        val output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        // The drawable is inset 22% on each side: at 192 the padding is 42 and the bounds run 42
        // to 150.
        val padding = (size * 0.22f).toInt()
        ContextCompat.getDrawable(context, R.drawable.ic_launcher)?.mutate()?.run {
            setBounds(padding, padding, size - padding, size - padding)
            draw(Canvas(output))
        }
        return output
    }
}
