package app.valmeto.mobile

import org.json.JSONArray
import org.json.JSONObject

/**
 * One question about a note and, once there, its answer. status: pending (asked, no answer yet),
 * answered, failed (code says why). digest is the note's content digest when the question was
 * asked; history the earlier answered turns sent along as context.
 */
data class NoteInsightTurn(
    val id: String,
    val requestId: String,
    val question: String,
    val history: JSONArray,
    val createdAt: Long,
    val webSearch: Boolean,
    val digest: String,
    val status: String,
    val answer: NoteInsightAnswer?,
    val code: String = "",
)

/** An answer's text and the passages of the note it cites. */
data class NoteInsightAnswer(val text: String, val citations: List<NoteCitation>) {
    fun toJson(): JSONObject = JSONObject().put("text", text).put("citations", JSONArray(citations.map { it.toJson() }))

    companion object {
        /** A citation without id, source or index is the summary's, numbered by its place. */
        fun parse(json: JSONObject): NoteInsightAnswer {
            val citations = json.optJSONArray("citations") ?: JSONArray()
            return NoteInsightAnswer(json.getString("text"), List(citations.length()) { i ->
                val c = citations.getJSONObject(i)
                NoteCitation(c.optString("id").ifEmpty { "c${i + 1}" }, c.optString("source").ifEmpty { "summary" }, c.optInt("index"),
                    c.getString("quote"), c.optString("url").ifEmpty { null }, c.optString("title").ifEmpty { null })
            })
        }
    }
}

/** The service's refusal of a question, with its code. */
class NoteInsightRequestException(val code: String, message: String) : Exception(message)
