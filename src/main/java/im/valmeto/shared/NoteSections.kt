/*
 * Splits a stored summary at its latest review marker into the summary text and the questions that
 * follow it.
 */
package im.valmeto.shared

/** Stored summaries carry review questions appended after a localized delimiter. */
object NoteSections {
    private val markers = listOf("\n\n待确认：\n", "\n\nNeeds review:\n")

    /**
     * Picks whichever marker's last occurrence sits furthest right, or null if neither appears.
     */
    private fun boundary(summary: String): Pair<Int, String>? =
        markers.mapNotNull { marker ->
            summary.lastIndexOf(marker).takeIf { it >= 0 }?.to(marker)
        }.maxByOrNull { it.first }

    fun summary(text: String): String = boundary(text)?.let { text.substring(0, it.first) } ?: text

    /**
     * Empty when no marker is found.
     */
    fun questions(text: String): String =
        boundary(text)?.let { (at, marker) -> text.substring(at + marker.length) }.orEmpty()
}
