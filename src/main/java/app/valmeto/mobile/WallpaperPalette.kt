/*
 * Picks a three-colour palette from ARGB pixels. Opaque, clearly coloured pixels vote for one
 * dominant hue. That hue is then turned into HSL colours with fixed saturation and lightness,
 * chosen by the dark flag. hexColor converts each HSL colour to an uppercase "#RRGGBB" string.
 */
package app.valmeto.mobile

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

fun recommendWallpaperPalette(pixels: IntArray, dark: Boolean): WallpaperPalette {
    var weight = 0.0
    var hueX = 0.0
    var hueY = 0.0
    // Circular mean of the pixel hues, weighted by squared chroma.
    pixels.forEach { color ->
        if ((color ushr 24) < 128) return@forEach
        val r = ((color ushr 16) and 0xFF) / 255.0
        val g = ((color ushr 8) and 0xFF) / 255.0
        val b = (color and 0xFF) / 255.0
        val maxValue = max(r, max(g, b))
        val minValue = min(r, min(g, b))
        val chroma = maxValue - minValue
        // Skips grey pixels (chroma below 0.04), near-black pixels (max below 0.12) and near-white
        // pixels (min above 0.94), so none of them pull the hue.
        if (chroma < 0.04 || maxValue < 0.12 || minValue > 0.94) return@forEach
        val importance = chroma * chroma
        // For pure red (1,0,0) chroma is 1, so (0-0)/1*60 = 0°; adding 360 and taking % 360 turns
        // a negative value such as -60 into 300.
        val hue = (when (maxValue) {
            r -> (g - b) / chroma
            g -> ((b - r) / chroma) + 2.0
            else -> ((r - g) / chroma) + 4.0
        } * 60.0 + 360.0) % 360.0
        val radians = hue * Math.PI / 180.0
        hueX += cos(radians) * importance
        hueY += sin(radians) * importance
        weight += importance
    }
    // Summing vectors keeps 350° and 10° averaging to 0°, not 180°. If no pixel qualifies, weight
    // stays 0 and the hue falls back to 210°.
    val accentHue = if (weight < 0.001) 210.0 else (atan2(hueY, hueX) * 180.0 / Math.PI + 360.0) % 360.0
    return WallpaperPalette(
        background = hexColor(accentHue, 0.30, if (dark) 0.12 else 0.93),
        accent = hexColor(accentHue, 0.42, if (dark) 0.88 else 0.20),
        accentSecondary = hexColor(accentHue, 0.46, if (dark) 0.78 else 0.28)
    )
}

private fun hexColor(hue: Double, saturation: Double, lightness: Double): String {
    val chroma = (1.0 - abs(2.0 * lightness - 1.0)) * saturation
    val hueSection = hue / 60.0
    val secondary = chroma * (1.0 - abs((hueSection % 2.0) - 1.0))
    val match = lightness - chroma / 2.0
    // The integer part of hueSection picks the 60° sector. For hue 210 the section is 3.5, giving
    // sector 3 and secondary = chroma*(1-|1.5-1|) = chroma/2.
    val rgb = when (hueSection.toInt()) {
        0 -> doubleArrayOf(chroma, secondary, 0.0)
        1 -> doubleArrayOf(secondary, chroma, 0.0)
        2 -> doubleArrayOf(0.0, chroma, secondary)
        3 -> doubleArrayOf(0.0, secondary, chroma)
        4 -> doubleArrayOf(secondary, 0.0, chroma)
        else -> doubleArrayOf(chroma, 0.0, secondary)
    }.joinToString("") { channel ->
        val value = ((channel + match) * 255.0).roundToInt().coerceIn(0, 255)
        value.toString(16).padStart(2, '0')
    }
    return "#" + rgb.uppercase()
}

/** Colours suggested for a wallpaper, each as "#RRGGBB". */
data class WallpaperPalette(
    val background: String,
    val accent: String,
    val accentSecondary: String,
)
