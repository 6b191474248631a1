package im.valmeto.shared

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class ArchiveCodecTest {
    /**
     * Wraps each encoded line as a JSON string element.
     */
    private fun lines(vararg values: String) = JsonArray(values.map(::JsonPrimitive))

    private fun archive(schema: Int, vararg fields: Pair<String, JsonElement>): String = buildJsonObject {
        put("schemaVersion", schema)
        putJsonObject("settings") { put("termStart", "2024-09-02"); put("termName", "秋季") }
        fields.forEach { (k, v) -> put(k, v) }
    }.toString()

    /**
     * Decodes with the second argument true; only schema5AllLines passes false.
     */
    private fun message(text: String) = assertThrows(IllegalArgumentException::class.java) { ArchiveCodec.decode(text, true) }.message

    /**
     * A valid deadline encoded as a one-line array, for cases where only its id matters.
     */
    private fun deadline(id: String) = lines(WireCodec.encodeDeadline(DeadlineRecord(id, "x", "2024-10-01", null, null, "", 0, true)))

    /**
     * A schema 1 course object with no address, room, color, date or reminder; the expected record
     * below shows these as empty text, 0, null and true.
     */
    private val legacy = """{"id":"c1","name":"数学","day":1,"start":480,"end":570,"weeks":[1,2],"excluded":["2024-09-02"]}"""

    @Test fun schema1LegacyCourses() {
        // schema 1 reads only courses and weeklyRemarks: the deadlineLines entry, not even a
        // string, is ignored, and the term fields come out null.
        val text = """{"schemaVersion":1,"settings":{"termStart":null},"courses":[$legacy],"deadlineLines":[1],"weeklyRemarks":{"1":"考试"}}"""
        val expected = CourseRecord("c1", "数学", "", "", "", 1, 480, 570, listOf(1, 2), 0, null, listOf("2024-09-02"), true)
        assertEquals(ArchiveRecords(listOf(expected), emptyList(), emptyList(), null, null, mapOf("1" to "考试")), ArchiveCodec.decode(text, true))
    }

    @Test fun schema1FieldTypeErrors() {
        // Puts the given text where the day field was, so each case adds one bad field next to a
        // valid day.
        fun with(field: String) = """{"schemaVersion":1,"settings":{},"courses":[${legacy.replace("\"day\":1", field)}]}"""
        assertEquals("day 必须为整数", message(with("\"day\":\"1\"")))
        // An explicit null color is a type error, unlike a missing one.
        assertEquals("color 必须为整数", message(with("\"day\":1,\"color\":null")))
        assertEquals("reminder 必须为布尔值", message(with("\"day\":1,\"reminder\":\"true\"")))
        assertEquals("周次必须为整数", message(with("\"day\":1").replace("[1,2]", "[\"1\"]")))
        // Schema 1 requires a courses array.
        assertEquals("courses 必须为数组", message("""{"schemaVersion":1,"settings":{}}"""))
    }

    @Test fun schema5AllLines() {
        val c = course(); val d = DeadlineRecord("d1", "报告", "2024-10-01", 600, "c1", "", 2, true)
        val n = note(); val t = TodoRecord("t1", "复习", "", "2024-10-02", null, true, "n1")
        val text = archive(5, "courseLines" to lines(WireCodec.encodeCourse(c)), "deadlineLines" to lines(WireCodec.encodeDeadline(d)),
            "noteLines" to lines(WireCodec.encodeNote(n, true)), "todoLines" to lines(TodoRules.encode(t)))
        // Term start and name come from settings, and remarks default to an empty map when absent.
        assertEquals(ArchiveRecords(listOf(c), listOf(d), listOf(n.copy(audioPath = null)), "2024-09-02", "秋季", emptyMap(), listOf(t)), ArchiveCodec.decode(text, false))
    }

    @Test fun olderSchemasIgnoreNewerLines() {
        val junk = lines("junk")
        val decoded = ArchiveCodec.decode(archive(3, "courseLines" to lines(), "deadlineLines" to deadline("d"), "noteLines" to junk, "todoLines" to junk), true)
        assertEquals(listOf("d"), decoded.deadlines.map { it.id })
        assertEquals(emptyList<NoteRecord>(), decoded.notes)
        assertEquals(emptyList<TodoRecord>(), decoded.todos)
        // Schema 4 rejects this archive, which has junk note lines and no deadlineLines.
        assertThrows(IllegalArgumentException::class.java) { ArchiveCodec.decode(archive(4, "courseLines" to lines(), "noteLines" to junk), true) }
    }

    @Test fun duplicateIDs() {
        // Courses and deadlines share one ID space, so a course and a deadline both called x
        // clash.
        assertEquals("课程或截止日 ID 重复", message(archive(3, "courseLines" to lines(WireCodec.encodeCourse(course(id = "x"))), "deadlineLines" to deadline("x"))))
        val n = WireCodec.encodeNote(note(), true)
        assertEquals("笔记 ID 重复", message(archive(4, "courseLines" to lines(), "noteLines" to lines(n, n))))
        val t = TodoRules.encode(TodoRecord("t", "x", "", null, null, false, null))
        assertEquals("待办 ID 重复", message(archive(5, "courseLines" to lines(), "todoLines" to lines(t, t))))
    }

    @Test fun sizeLimitCountsUtf8BytesBeforeParsing() {
        // 2,700,000 UTF-16 characters but 8,100,000 UTF-8 bytes, so only a byte count exceeds the
        // limit; the size error comes before any JSON parsing.
        assertEquals("文件超过 8 MB", message("中".repeat(2_700_000)))
    }

    @Test fun versionRootAndSettingsErrors() {
        // Version 6 is newer than any supported schema.
        assertEquals("不支持这个备份版本", message(archive(6, "courseLines" to lines())))
        // A version given as a string is refused rather than converted.
        assertEquals("schemaVersion 必须为整数", message("""{"schemaVersion":"5","settings":{},"courseLines":[]}"""))
        assertEquals("存档必须为对象", message("[]"))
        assertEquals("缺少存档设置", message("""{"schemaVersion":5,"courseLines":[]}"""))
        assertEquals("备注必须为对象", message(archive(2, "courseLines" to lines(), "weeklyRemarks" to JsonNull)))
        // Term start must be zero-padded yyyy-MM-dd, so 2024-9-2 is refused.
        assertThrows(IllegalArgumentException::class.java) { ArchiveCodec.decode(archive(2, "courseLines" to lines()).replace("2024-09-02", "2024-9-2"), true) }
    }
}
