/*
 * Describes a citation to one part of a lesson note, which can be written out as JSON or resolved
 * back to the cited text by its source name and index.
 */
package app.valmeto.mobile

import org.json.JSONObject

data class NoteCitation(
    val id: String,
    val source: String,
    val index: Int,
    val quote: String,
    val url: String? = null,
    val title: String? = null,
) {
    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("source", source)
        .put("index", index)
        .put("quote", quote)
        .put("url", url)
        .put("title", title)

    /**
     * Summary and transcript resolve only at index 0, a list index outside the range gives null,
     * and an unknown source gives null.
     */
    fun sourceText(note: LessonNote): String? = when (source) {
        "summary" -> if (index == 0) note.summary else null
        "transcript" -> if (index == 0) note.transcript else null
        "keyPoint" -> note.keyPoints.getOrNull(index)
        "actionItem" -> note.actionItems.getOrNull(index)
        else -> null
    }
}
