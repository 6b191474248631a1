/*
 * Checks WireCodec's line format for courses, deadlines and notes: a tag such as KJ1, KJD1 or
 * KJN1, then fields split on unescaped pipes, with backslash escapes and ~ for an empty or absent
 * field. Round-trip tests encode a record and expect decoding to return it, sometimes in a
 * normalized form. Alias tests decode hand-written lines. Error tests expect
 * IllegalArgumentException through bad. The fixtures course and note fill every field with
 * defaults, so each test changes only the fields it checks.
 */
package im.valmeto.shared

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

// Shared fixtures for the tests in this package.
internal fun course(id: String = "c1", day: Int = 3, start: Int = 480, end: Int = 570, weeks: List<Int> = listOf(1, 2, 3), color: Int = 0, date: String? = null, excluded: List<String> = emptyList(), name: String = "数学", room: String = "101") =
    CourseRecord(id, name, "主楼", room, "王老师", day, start, end, weeks, color, date, excluded, true)

/**
 * The summary's blank line and the key points' pipe, quotes and backslash make a round trip go
 * through escaping.
 */
internal fun note(id: String = "n1", title: String = "标题", audio: String? = "/a.m4a") =
    NoteRecord(id, "c1", "2024-09-09", title, "总结\n\n待确认：\n问题", listOf("要点|1", "\"引号\"\\"), listOf("行动"), "转写", 3600, "2024-09-09T08:00:00Z", audio)

/**
 * Passes only when block throws IllegalArgumentException; any other exception, or none, fails the
 * test.
 */
internal fun bad(block: () -> Unit) { assertThrows(IllegalArgumentException::class.java) { block() } }

class WireCodecTest {
    /**
     * join escapes the pipe and the backslash, writes a line break as \n and an empty field as ~,
     * and fields reverses all of this. An unknown escape such as \t, or a lone trailing backslash,
     * is refused.
     */
    @Test fun joinAndFieldsEscape() {
        val line = WireCodec.join(listOf("a|b", "c\\d", "x\r\ny", ""))
        assertEquals("a\\|b|c\\\\d|x\\ny|~", line)
        assertEquals(listOf("a|b", "c\\d", "x\ny", ""), WireCodec.fields(line))
        bad { WireCodec.fields("a\\tb") }
        bad { WireCodec.fields("ab\\") }
    }

    /**
     * A blank field gives colour 0, and "12" and 红 are refused.
     */
    @Test fun colorNamesNumbersAndAliases() {
        assertEquals(listOf(0, 3, 9, 1, 8, 0), listOf(" ", " 3 ", "天蓝", "蓝", "灰", "绿色").map(WireCodec::color))
        bad { WireCodec.color("12") }
        bad { WireCodec.color("红") }
    }

    /**
     * Encoding sorts the weeks and folds runs, so 5,1,2,3 becomes 1-3,5; it sorts excluded dates
     * and drops duplicates; and it writes 480–570 minutes as 08:00-09:30. Decoding returns that
     * normalized record.
     */
    @Test fun courseRoundTrip() {
        val c = course(weeks = listOf(5, 1, 2, 3), color = 9, excluded = listOf("2024-09-18", "2024-09-11", "2024-09-11"), name = "高数|A\n").copy(reminder = false)
        val line = WireCodec.encodeCourse(c)
        assertEquals("KJ1|c1|高数\\|A\\n|主楼|101|王老师|周三|08:00-09:30|1-3,5|天蓝|~|2024-09-11,2024-09-18|否", line)
        assertEquals(c.copy(weeks = listOf(1, 2, 3, 5), excluded = listOf("2024-09-11", "2024-09-18")), WireCodec.decodeCourse(line, "x"))
        val single = course(day = 7, weeks = emptyList(), date = "2024-09-08")
        assertEquals(single, WireCodec.decodeCourse(WireCodec.encodeCourse(single), "x"))
    }

    /**
     * An empty id takes the fallback "fb". Surrounding blanks are trimmed, a full-width colon and
     * 至 are accepted in times, 星期日 and 天 both give day 7, and 关 reads as false.
     */
    @Test fun courseAliasesAndFallbackID() {
        val c = WireCodec.decodeCourse("  KJ1||数学|楼|101|王|星期日|8：00至9:40|1-2|蓝|||关 \n", "fb")
        assertEquals(CourseRecord("fb", "数学", "楼", "101", "王", 7, 480, 580, listOf(1, 2), 1, null, emptyList(), false), c)
        assertEquals(listOf(3, 7, 3), listOf("周3", "天", "3").map { WireCodec.decodeCourse("KJ1|a|数学|楼|101|王|$it|08:00—09:00|1|0|||是", "").day })
    }

    /**
     * A short line, a wrong tag, day 8, times without minutes and an end before the start are each
     * refused.
     */
    @Test fun courseErrors() {
        val ok = WireCodec.encodeCourse(course())
        bad { WireCodec.decodeCourse("KJ1|a|b", "x") }
        bad { WireCodec.decodeCourse(ok.replaceFirst("KJ1", "KJD1"), "x") }
        bad { WireCodec.decodeCourse(ok.replace("周三", "周八"), "x") }
        bad { WireCodec.decodeCourse(ok.replace("周三", "8"), "x") }
        bad { WireCodec.decodeCourse(ok.replace("08:00-09:30", "8-9"), "x") }
        bad { WireCodec.decodeCourse(ok.replace("08:00-09:30", "09:30-08:00"), "x") }
    }

    /**
     * 1439 is the last minute of the day and round-trips, while 24:00 and month 13 are refused.
     * Each ~ gives null, 粉 gives colour 4, and a line missing its last field is refused.
     */
    @Test fun deadlineRoundTripAndErrors() {
        val d = DeadlineRecord("d1", "交作业", "2024-10-01", 1439, "c1", "第|3章\n", 4, true)
        assertEquals(d, WireCodec.decodeDeadline(WireCodec.encodeDeadline(d), "x"))
        assertEquals(DeadlineRecord("fb", "报告", "2024-10-01", null, null, "", 4, false), WireCodec.decodeDeadline("KJD1||报告|2024-10-01|~|~|~|粉|否", "fb"))
        bad { WireCodec.decodeDeadline("KJD1|d|报告|2024-10-01|24:00|~|~|0|是", "x") }
        bad { WireCodec.decodeDeadline("KJD1|d|报告|2024-13-01|~|~|~|0|是", "x") }
        bad { WireCodec.decodeDeadline("KJD1|d|报告|2024-10-01|~|~|~|0", "x") }
    }

    /**
     * The flag decides whether audioPath is written and kept: encoding with false ends in ~, and
     * decoding with false drops the path. A blank title decodes as 课堂录音.
     */
    @Test fun noteRoundTripAndLocalMedia() {
        val n = note()
        assertEquals(n, WireCodec.decodeNote(WireCodec.encodeNote(n, true), "x", true))
        assertTrue(WireCodec.encodeNote(n, false).endsWith("|~"))
        assertNull(WireCodec.decodeNote(WireCodec.encodeNote(n, true), "x", false).audioPath)
        val blank = WireCodec.decodeNote("KJN1||~|~| |~|[]|~|~|60|2024-09-09T08:00:00Z|/a", "fb", true)
        assertEquals(NoteRecord("fb", null, null, "课堂录音", "", emptyList(), emptyList(), "", 60, "2024-09-09T08:00:00Z", "/a"), blank)
    }

    /**
     * line builds a valid note and varies one field at a time; the first, unvaried call shows the
     * base line parses.
     */
    @Test fun noteErrors() {
        fun line(kp: String = "[]", dur: String = "60", at: String = "2024-09-09T08:00:00Z") = "KJN1|n|~|~|t|~|$kp|~|~|$dur|$at|~"
        WireCodec.decodeNote(line(), "", false)
        bad { WireCodec.decodeNote(line(dur = "abc"), "", false) }
        bad { WireCodec.decodeNote(line(dur = "86401"), "", false) }
        bad { WireCodec.decodeNote(line(kp = "{}"), "", false) }
        bad { WireCodec.decodeNote(line(kp = "[1]"), "", false) }
        bad { WireCodec.decodeNote(line(at = "yesterday"), "", false) }
    }
}
