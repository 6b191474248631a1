/*
 * Filters a JSON chat history to the newest user and assistant messages that fit a character
 * budget, at most 16 of them, and returns them oldest first.
 */
package im.valmeto.shared

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

object ScheduleConversation {
    fun recentJSON(input: String): String {
        // Unparseable input or a non-array yields an empty list.
        val array = runCatching { Json.parseToJsonElement(input) }.getOrNull() as? JsonArray ?: return "[]"
        // Walk newest first so the character budget keeps the latest messages.
        var budget = 180_000
        val selected = array.takeLast(16).reversed().mapNotNull { element ->
            val obj = element as? JsonObject ?: return@mapNotNull null
            val role = (obj["role"] as? JsonPrimitive)?.content
            val content = (obj["content"] as? JsonPrimitive)?.content
            // A message longer than the remaining budget is skipped rather than cut, so an older,
            // shorter message can still fit.
            if (content == null || role !in listOf("user", "assistant") || content.isBlank() || content.length > 60_000 || content.length > budget) {
                return@mapNotNull null
            }
            budget -= content.length
            obj
        }.reversed()
        return JsonArray(selected).toString()
    }
}
