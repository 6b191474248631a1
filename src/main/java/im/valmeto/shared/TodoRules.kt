/*
 * Checks, encodes and decodes to-do records as eight-field lines tagged KJT1, built with
 * WireCodec. decode runs validate, so every decoded record passes the same checks. suggestion and
 * display first try decode and fall back to the raw text. merge combines lists by id.
 */
package im.valmeto.shared

import kotlinx.datetime.LocalDate

object TodoRules {
    fun validate(value: TodoRecord) {
        require(value.id.isNotBlank() && value.id.length <= 160 && value.title.isNotBlank() && value.title.length <= 300) { "待办 ID 或标题无效" }
        require(value.details.length <= 12000) { "待办详情过长" }
        // LocalDate.parse throws on a malformed date, so the date is checked even though the
        // result is discarded.
        value.dueDate?.let { LocalDate.parse(it) }
        // A minute needs a date, and 0..1439 covers one day, e.g. 1439 is 23:59.
        value.dueMinute?.let { require(value.dueDate != null && it in 0..1439) { "待办截止时间无效" } }
        value.sourceNoteID?.let { require(it.length <= 80) { "笔记来源无效" } }
    }

    fun encode(value: TodoRecord): String {
        return WireCodec.join(listOf("KJT1", value.id, value.title, value.details, value.dueDate.orEmpty(), value.dueMinute?.toString().orEmpty(), if (value.completed) "1" else "0", value.sourceNoteID.orEmpty()))
    }

    fun decode(line: String): TodoRecord {
        val fields = WireCodec.fields(line)
        // Field 6 must be exactly "0" or "1"; empty fields 4, 5 and 7 become null below.
        require(fields.size == 8 && fields[0] == "KJT1" && fields[6] in listOf("0", "1")) { "待办必须为 KJT1 的 8 个字段" }
        return TodoRecord(
            id = fields[1],
            title = fields[2],
            details = fields[3],
            dueDate = fields[4].ifEmpty { null },
            dueMinute = fields[5].ifEmpty { null }?.let { checkNotNull(it.toIntOrNull()) { "待办分钟无效" } },
            completed = fields[6] == "1",
            sourceNoteID = fields[7].ifEmpty { null },
        ).also(::validate)
    }

    fun suggestion(noteID: String, text: String): TodoRecord {
        // Text that is not a valid KJT1 line becomes a new record whose title is the raw text.
        val structured = runCatching { decode(text) }.getOrNull()
        val source = structured?.title ?: text
        // 64-bit FNV-1a hash of the title gives a stable id per note and text
        var hash = 0xcbf29ce484222325uL
        source.forEach { hash = (hash xor it.code.toULong()) * 0x100000001b3uL }
        val id = "note:$noteID:${hash.toString(16)}"
        // The id, completed flag and source are always overwritten, so a decoded line's own id is
        // replaced.
        return (structured ?: TodoRecord(id, text, "", null, null, false, noteID))
            .copy(id = id, completed = false, sourceNoteID = noteID)
    }

    fun display(text: String): String {
        val todo = runCatching { decode(text) }.getOrNull() ?: return text
        // The time is appended only when a minute exists, e.g. a date followed by
        // ScheduleRules.time of the minute.
        val due = todo.dueDate?.let { "$it${todo.dueMinute?.let { minute -> " ${ScheduleRules.time(minute)}" }.orEmpty()}" }
        return listOf(todo.title, todo.details.takeIf(String::isNotBlank), due).filterNotNull().joinToString("\n")
    }

    fun merge(existing: List<TodoRecord>, incoming: List<TodoRecord>): List<TodoRecord> {
        val values = LinkedHashMap<String, TodoRecord>()
        existing.forEach { values[it.id] = it }
        // putIfAbsent lets existing records win on duplicate ids; the result lists existing ids
        // first, then new incoming ids in order.
        incoming.forEach { values.putIfAbsent(it.id, it) }
        return values.values.toList()
    }
}
