/*
 * Converts course, deadline and note records to and from single text lines, and back again. Each
 * line is made of fields separated by '|' and starts with a marker (KJ1, KJD1 or KJN1). The marker
 * and a fixed field count are checked by record before any field is read. Decoders turn day, time,
 * colour and reminder text into typed values and then run the validation rules. Encoders write
 * values in forms the decoders accept, so an encoded line decodes back to the same values.
 */
package im.valmeto.shared

import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDate
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive

object WireCodec {
    const val cloudSchema = 5
    val days = listOf("周一", "周二", "周三", "周四", "周五", "周六", "周日")
    val colors = listOf("青绿", "蓝色", "橙色", "紫色", "粉色", "青色", "黄色", "草绿", "灰色", "天蓝", "淡紫", "橄榄")

    /**
     * Splits on every '|' that is not escaped and decodes \n, \| and \\. Any other escape, or a
     * trailing backslash, throws. A field that is exactly "~" becomes empty, so "a|~|b\|c" gives
     * ["a", "", "b|c"].
     */
    fun fields(line: String): List<String> {
        val result = mutableListOf<String>(); val current = StringBuilder(); var escape = false
        for (ch in line) when {
            escape -> { current.append(when (ch) { 'n' -> '\n'; '|' -> '|'; '\\' -> '\\'; else -> throw IllegalArgumentException("未知转义") }); escape = false }
            ch == '\\' -> escape = true
            ch == '|' -> { result += current.toString(); current.clear() }
            else -> current.append(ch)
        }
        require(!escape) { "记录末尾转义不完整" }; result += current.toString()
        return result.map { if (it == "~") "" else it }
    }

    /**
     * Backslashes are escaped before '|' and newline, so the escapes added later are not doubled.
     * Empty values are written as "~" and carriage returns are dropped. A value that is exactly
     * "~" comes back from fields as empty.
     */
    fun join(fields: List<String>): String = fields.joinToString("|") { v -> (if (v.isEmpty()) "~" else v).replace("\\", "\\\\").replace("|", "\\|").replace("\r", "").replace("\n", "\\n") }
    /**
     * Blank text gives 0. A number must lie in 0..11. Otherwise the text must be a name in colors
     * or one of the short aliases, so "灰" gives 8.
     */
    fun color(text: String): Int {
        if (text.isBlank()) return 0; val t = text.trim(); t.toIntOrNull()?.let { require(it in 0 until colors.size) { "颜色应为 0–11" }; return it }
        colors.indexOf(t).takeIf { it >= 0 }?.let { return it }
        return mapOf("绿色" to 0, "蓝" to 1, "橙" to 2, "紫" to 3, "粉" to 4, "青" to 5, "黄" to 6, "灰" to 8)[t] ?: throw IllegalArgumentException("颜色无效")
    }
    /**
     * Only the listed off words disable the reminder. Blank text and the encoder's "是" both give
     * true.
     */
    private fun reminder(text: String) = text.trim() !in listOf("否", "关", "0", "false")
    private fun optional(text: String) = text.takeIf { it.isNotBlank() }
    /**
     * Empty text means no items. Otherwise the text must be a JSON array whose elements are all
     * strings.
     */
    private fun array(text: String): List<String> {
        if (text.isEmpty()) return emptyList()
        val value = Json.parseToJsonElement(text) as? JsonArray ?: throw IllegalArgumentException("笔记条目必须是数组")
        return value.map { (it as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content ?: throw IllegalArgumentException("笔记条目必须为文字") }
    }
    private fun json(values: List<String>): String = JsonArray(values.map(::JsonPrimitive)).toString()
    private fun record(line: String, marker: String, size: Int): List<String> = fields(line.trim()).also { require(it.size == size && it[0] == marker) { "$marker 必须为 $size 字段" } }

    fun decodeCourse(line: String, fallbackID: String): CourseRecord = record(line, "KJ1", 13).let { v ->
        val dayText = v[6].trim().removePrefix("星期").removePrefix("周")
        val day = dayText.toIntOrNull() ?: mapOf("一" to 1, "二" to 2, "三" to 3, "四" to 4, "五" to 5, "六" to 6, "日" to 7, "天" to 7)[dayText] ?: throw IllegalArgumentException("星期无效")
        require(day in 1..7) { "星期无效" }
        // Allows ASCII or full-width colons and '-', '–', '—' or '至' between the two times, as in
        // "8:00—9:40".
        val times = Regex("^([0-9]{1,2}[:：][0-9]{2})\\s*[-–—至]\\s*([0-9]{1,2}[:：][0-9]{2})$").matchEntire(v[7].trim()) ?: throw IllegalArgumentException("课程时间无效")
        val specificDate = optional(v[10])
        CourseRecord(
            id = v[1].ifEmpty { fallbackID }, name = v[2], address = v[3], room = v[4], teacher = v[5], day = day,
            start = ScheduleRules.minute(times.groupValues[1]), end = ScheduleRules.minute(times.groupValues[2]),
            weeks = if (specificDate == null) ScheduleRules.weeks(v[8]) else emptyList(), color = color(v[9]),
            date = specificDate, excluded = v[11].split(',').filter(String::isNotBlank).map(String::trim), reminder = reminder(v[12])
        ).also(ScheduleRules::validateCourse)
    }

    fun encodeCourse(c: CourseRecord): String = listOf(
        "KJ1", c.id, c.name, c.address, c.room, c.teacher, days[c.day - 1],
        "${ScheduleRules.time(c.start)}-${ScheduleRules.time(c.end)}",
        if (c.date == null) ScheduleRules.weekRanges(c.weeks) else "",
        colors[c.color],
        c.date.orEmpty(),
        c.excluded.distinct().sorted().joinToString(","),
        if (c.reminder) "是" else "否"
    ).let(::join)

    fun decodeDeadline(line: String, fallbackID: String): DeadlineRecord = record(line, "KJD1", 9).let { v ->
        DeadlineRecord(v[1].ifEmpty { fallbackID }, v[2], v[3], optional(v[4])?.let(ScheduleRules::minute), optional(v[5]), v[6], color(v[7]), reminder(v[8]))
            .also(ScheduleRules::validateDeadline)
    }
    fun encodeDeadline(d: DeadlineRecord): String = listOf("KJD1", d.id, d.title, d.dueDate, d.dueMinute?.let(ScheduleRules::time).orEmpty(), d.courseId.orEmpty(), d.details, colors[d.color], if (d.reminder) "是" else "否").let(::join)

    /**
     * When localMedia is false, the audio path in field 11 is ignored and audioPath is null.
     */
    fun decodeNote(line: String, fallbackID: String, localMedia: Boolean): NoteRecord = record(line, "KJN1", 12).let { v ->
        NoteRecord(
            id = v[1].ifEmpty { fallbackID }, courseId = optional(v[2]), occurrenceDate = optional(v[3]),
            title = v[4].ifBlank { "课堂录音" }, summary = v[5], keyPoints = array(v[6]), actionItems = array(v[7]),
            transcript = v[8], durationSeconds = v[9].toIntOrNull() ?: throw IllegalArgumentException("录音时长无效"),
            createdAt = v[10], audioPath = if (localMedia) optional(v[11]) else null
        ).also(::validateNote)
    }
    fun encodeNote(n: NoteRecord, localMedia: Boolean): String = listOf(
        "KJN1", n.id, n.courseId.orEmpty(), n.occurrenceDate.orEmpty(), n.title, n.summary, json(n.keyPoints), json(n.actionItems),
        n.transcript, n.durationSeconds.toString(), n.createdAt, if (localMedia) n.audioPath.orEmpty() else ""
    ).let(::join)

    /**
     * The date and timestamp parses are kept only for their exceptions. A malformed occurrenceDate
     * or createdAt makes validation throw. Duration may range from 0 to 86400 seconds.
     */
    fun validateNote(n: NoteRecord) {
        require(n.id.isNotBlank() && n.id.length <= 80 && n.title.isNotBlank() && n.title.length <= 160) { "课堂总结标题或 ID 无效" }
        require(n.summary.length <= 400_000 && n.transcript.length <= 500_000 && n.durationSeconds in 0..24 * 60 * 60) { "课堂总结内容或时长超出限制" }
        require(n.keyPoints.size <= 2_000 && n.actionItems.size <= 2_000 && (n.keyPoints + n.actionItems).all { it.length <= 12_000 }) { "课堂总结条目过多" }
        require(n.courseId?.length ?: 0 <= 80) { "关联课程 ID 无效" }
        n.occurrenceDate?.let { LocalDate.parse(it) }
        Instant.parse(n.createdAt)
    }
}
