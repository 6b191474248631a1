/*
 * Produces blurred, downscaled bitmaps: skin decodes a resource and memoizes its blur, while
 * create blurs any bitmap. create shrinks the source, then runs sliding-window averages over two
 * pixel arrays that swap roles after each pass. skin holds the object's lock across lookup, decode
 * and insert.
 */
package app.valmeto.mobile

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import kotlin.math.max

internal object FrostedBitmap {
    /**
     * Keyed by resource id and holds at most three results, evicting the least recently used.
     */
    private val cache = LruCache<Int, Bitmap>(3)

    fun skin(context: Context, id: Int): Bitmap {
        synchronized(this) {
            cache[id]?.let { return it }
            val options = BitmapFactory.Options().apply { inSampleSize = 4 }
            // inSampleSize 4 decodes a quarter of each side, a sixteenth of the pixels.
            val source = BitmapFactory.decodeResource(context.resources, id, options)!!
            return create(source, radius = 3).also {
                source.recycle()
                cache.put(id, it)
            }
        }
    }

    // Three passes of a horizontal and vertical box blur on a downscaled copy.
    fun create(source: Bitmap, radius: Int = 9, maxDimension: Int = 256): Bitmap {
        if (radius <= 0) return source.copy(Bitmap.Config.ARGB_8888, false)
        // Never enlarges, e.g. 1000x500 with the default 256 gives scale 0.256 and a 256x128 copy.
        val scale = minOf(1f, maxDimension.coerceIn(64, 1024).toFloat() / max(source.width, source.height))
        val width = (source.width * scale).toInt().coerceAtLeast(1)
        val height = (source.height * scale).toInt().coerceAtLeast(1)
        val current = Bitmap.createScaledBitmap(source, width, height, true)
        var input = IntArray(width * height)
        var output = IntArray(width * height)
        current.getPixels(input, 0, width, 0, 0, width, height)
        // createScaledBitmap can return the source itself, which must not be recycled here.
        if (current !== source) current.recycle()
        val safeRadius = radius.coerceIn(1, 24)
        val divisor = safeRadius * 2 + 1

        fun index(horizontal: Boolean, line: Int, offset: Int): Int {
            return if (horizontal) {
                // Clamping repeats edge pixels for window positions past either end.
                line * width + offset.coerceIn(0, width - 1)
            } else {
                offset.coerceIn(0, height - 1) * width + line
            }
        }

        repeat(3) {
            listOf(true, false).forEach { horizontal ->
                val lines = if (horizontal) height else width
                val length = if (horizontal) width else height
                for (line in 0 until lines) {
                    var a = 0; var r = 0; var g = 0; var b = 0
                    fun accumulate(color: Int, sign: Int) {
                        a += (color ushr 24) * sign
                        r += ((color ushr 16) and 0xFF) * sign
                        g += ((color ushr 8) and 0xFF) * sign
                        b += (color and 0xFF) * sign
                    }
                    // Primes the sum for offset 0, spanning -safeRadius..safeRadius.
                    for (offset in -safeRadius..safeRadius) accumulate(input[index(horizontal, line, offset)], 1)
                    for (offset in 0 until length) {
                        output[index(horizontal, line, offset)] =
                            ((a / divisor) shl 24) or ((r / divisor) shl 16) or ((g / divisor) shl 8) or (b / divisor)
                        accumulate(input[index(horizontal, line, offset - safeRadius)], -1)
                        // Slides the window one step, so each pixel costs constant time; radius 3
                        // averages 7 pixels.
                        accumulate(input[index(horizontal, line, offset + safeRadius + 1)], 1)
                    }
                }
                val swap = input
                input = output
                output = swap
            }
        }
        return Bitmap.createBitmap(input, width, height, Bitmap.Config.ARGB_8888)
    }
}
