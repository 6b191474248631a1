/*
 * Fixed course colors as RGB ints; color clamps out-of-range indices to the first or last entry.
 */
package im.valmeto.shared

object CoursePalette {
    val rgb = listOf(0x329B76, 0x467FD1, 0xDC8739, 0x9464C7, 0xDB729C, 0x32A5B3, 0xC9A32C, 0x77A43D, 0x888A90, 0x55A5DA, 0xB288CF, 0x92963C)
    fun color(index: Int): Int = rgb[index.coerceIn(0, rgb.lastIndex)]
}
