package im.valmeto.shared

import kotlinx.datetime.LocalDate
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull

object ArchiveCodec {
    /**
     * A missing key or JSON null yields default; any other non-string value, numbers included,
     * fails the require.
     */
    private fun text(obj: JsonObject, key: String, default: String = ""): String {
        val value = obj[key] ?: return default
        if (value is JsonNull) return default
        val primitive = value as? JsonPrimitive
        require(primitive != null && primitive.isString) { "$key 必须为文字" }
        return primitive.content
    }

    /**
     * A missing key returns default only when one is given; without a default, or for JSON null or
     * a quoted number such as "3", the require fails.
     */
    private fun number(obj: JsonObject, key: String, default: Int? = null): Int {
        val value = obj[key]
        if (value == null && default != null) return default
        val primitive = value as? JsonPrimitive
        require(primitive != null && !primitive.isString && primitive.intOrNull != null) { "$key 必须为整数" }
        return primitive.int
    }

    /**
     * Only a missing key falls back to default; JSON null and the strings "true" or "false" are
     * rejected.
     */
    private fun flag(obj: JsonObject, key: String, default: Boolean): Boolean {
        val value = obj[key] ?: return default
        val primitive = value as? JsonPrimitive
        require(primitive != null && !primitive.isString && primitive.booleanOrNull != null) { "$key 必须为布尔值" }
        return primitive.boolean
    }

    /**
     * An absent optional key yields an empty array; an absent required key, JSON null or any
     * non-array value throws.
     */
    private fun array(obj: JsonObject, key: String, required: Boolean = false): JsonArray {
        val value = obj[key]
        if (value == null && !required) return JsonArray(emptyList())
        return value as? JsonArray ?: throw IllegalArgumentException("$key 必须为数组")
    }

    private fun textValue(value: JsonElement): String {
        val primitive = value as? JsonPrimitive
        require(primitive != null && primitive.isString) { "记录必须为文字" }
        return primitive.content
    }

    @Throws(IllegalArgumentException::class)
    fun decode(text: String, localMedia: Boolean): ArchiveRecords {
        // The limit counts UTF-8 bytes, not characters: 3,000,000 Chinese characters take
        // 9,000,000 bytes and are rejected.
        require(text.encodeToByteArray().size <= 8_000_000) { "文件超过 8 MB" }
        val root = Json.parseToJsonElement(text) as? JsonObject ?: throw IllegalArgumentException("存档必须为对象")
        val schema = number(root, "schemaVersion")
        require(schema in 1..5) { "不支持这个备份版本" }
        // settings must be an object even though only termStart and termName are read from it.
        val settings = root["settings"] as? JsonObject ?: throw IllegalArgumentException("缺少存档设置")
        val courses = if (schema == 1) {
            val values = array(root, "courses", true)
            require(values.size <= 1000)
            values.map { element ->
                val item = element as? JsonObject ?: throw IllegalArgumentException("旧版课程必须为对象")
                val course = CourseRecord(
                    id = text(item, "id"),
                    name = text(item, "name"),
                    address = text(item, "address"),
                    room = text(item, "room"),
                    teacher = text(item, "teacher"),
                    day = number(item, "day"),
                    start = number(item, "start"),
                    end = number(item, "end"),
                    weeks = array(item, "weeks", true).map { week ->
                        val primitive = week as? JsonPrimitive
                        // A week must be a JSON integer, so 3 passes while "3" and 2.5 fail.
                        require(primitive != null && !primitive.isString && primitive.intOrNull != null) { "周次必须为整数" }
                        primitive.int
                    },
                    color = number(item, "color", 0),
                    date = text(item, "date").ifEmpty { null },
                    excluded = array(item, "excluded").map(::textValue),
                    reminder = flag(item, "reminder", true),
                )
                course.also(ScheduleRules::validateCourse)
            }
        } else {
            val values = array(root, "courseLines", true)
            require(values.size <= 1000)
            values.map { WireCodec.decodeCourse(textValue(it), "") }
        }
        val deadlines = if (schema >= 3) {
            val values = array(root, "deadlineLines")
            require(values.size <= 1000)
            values.map { WireCodec.decodeDeadline(textValue(it), "") }
        } else {
            emptyList()
        }
        val todos = if (schema >= 5) {
            val values = array(root, "todoLines")
            require(values.size <= 5000)
            values.map { TodoRules.decode(textValue(it)) }
        } else {
            emptyList()
        }
        require(todos.map { it.id }.distinct().size == todos.size) { "待办 ID 重复" }
        val notes = if (schema >= 4) {
            val values = array(root, "noteLines")
            require(values.size <= 2000)
            values.map { WireCodec.decodeNote(textValue(it), "", localMedia) }
        } else {
            emptyList()
        }
        require(courses.map { it.id }.plus(deadlines.map { it.id }).distinct().size == courses.size + deadlines.size) { "课程或截止日 ID 重复" }
        require(notes.map { it.id }.distinct().size == notes.size) { "笔记 ID 重复" }
        // A missing weeklyRemarks key gives an empty map; if present, it must be an object whose
        // values are strings.
        val remarks = root["weeklyRemarks"]?.let { it as? JsonObject ?: throw IllegalArgumentException("备注必须为对象") } ?: JsonObject(emptyMap())
        require(remarks.size <= 10_000) { "课程备注数量过多" }
        val validRemarks = remarks.entries.associate { (key, value) ->
            require(key.length <= 100)
            val content = textValue(value)
            require(content.length <= 10_000)
            key to content
        }
        // LocalDate.parse only validates the date; the original string is kept, and an empty or
        // missing value becomes null.
        val termStart = text(settings, "termStart").ifEmpty { null }?.also(LocalDate::parse)
        return ArchiveRecords(courses, deadlines, notes, termStart, text(settings, "termName").ifEmpty { null }, validRemarks, todos)
    }
}
