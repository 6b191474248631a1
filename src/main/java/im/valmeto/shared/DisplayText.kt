/*
 * Strips Markdown-style heading and emphasis marks for display.
 */
package im.valmeto.shared

object DisplayText {
    /** 去掉标题标记和外层强调符号（最多剥离四层）。 */
    fun heading(value: String): String {
        var text = value.trim().replace(Regex("^#{1,6}\\s+"), "")
        repeat(4) {
            val marker = listOf("***", "**", "__", "*", "_").firstOrNull {
                // Longer markers are tried first, and the text must be longer than both markers,
                // so "**" alone is kept.
                text.length > it.length * 2 && text.startsWith(it) && text.endsWith(it)
            } ?: return@repeat
            text = text.substring(marker.length, text.length - marker.length).trim()
        }
        // Inner bold runs are unwrapped too, e.g. "a **b** c" becomes "a b c".
        return text.replace(Regex("\\*\\*([^*]+)\\*\\*"), "$1").trim()
    }
}
