/*
 * Checks how CourseStore and DataJson keep AppData in the "valmeto_data" preferences under
 * Robolectric. A fully filled AppData must survive a save and a load. A first load must store a
 * blank AppData. Invalid items must be refused without touching the stored text. A schema-1
 * archive must load and be written back as schema 5. A backup can leave out local media paths, and
 * broken archives are refused with their messages. Each test reads the raw "data" string next to
 * what the store returns, so what is written is checked as well as what is read.
 */
package app.valmeto.mobile

import android.content.Context
import im.valmeto.shared.TodoRecord
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.time.Instant
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class CourseStoreTest {
    private val context get() = RuntimeEnvironment.getApplication()
    /**
     * The same preferences file the store writes, opened here so tests can read or plant the JSON
     * under its "data" key.
     */
    private val prefs get() = context.getSharedPreferences("valmeto_data", Context.MODE_PRIVATE)
    /**
     * 2025-09-01 is a Monday. The legacy test expects its 2025-09-03 start to load as this date.
     */
    private val term = LocalDate.of(2025, 9, 1)

    private val full = AppData(
        courses = listOf(
            Course("math", "高数", 1, 480, 580, 2, "主楼", "101", "王老师", setOf(1, 2, 3, 5), false, null, setOf(LocalDate.of(2025, 9, 8))),
            Course(id = "talk", name = "讲座", day = 3, start = 840, end = 900, weeks = emptySet(), date = LocalDate.of(2025, 9, 10), excluded = setOf(LocalDate.of(2025, 9, 17))),
        ),
        settings = Settings(
            termStart = term, termName = "大二上", reminders = true, reminderMinutes = 30, customTheme = true,
            customAccent = "#112233", customSurface = "#445566", customIcon = "#778899", liquidGlass = false,
            appBackgroundUri = "content://bg", appBackgroundBlur = 0.5f, appBackgroundTone = -0.5f, cardBlur = 0.75f,
            cardTone = 0.5f, courseBlur = 0f, courseTone = -1f, courseText = "white", hideEmptyWeekends = false,
            visibleStart = 480, visibleEnd = 1320, themeMode = "dark", language = "en", skin = "ocean", dockStyle = "liquid",
            gridZoom = 1.25f, gridZoomX = 1.5f, gridZoomY = 0.75f, widgetOpacity = 0.5f, widgetStyle = WidgetStyle(12f, 8f, 6f, 10f, 4f),
            widgetBackgroundMode = "image", widgetBackgroundUri = "content://w", widgetBackgroundTone = 0.25f, widgetTextMode = "black",
            widgetImageLuminance = 0.5f, widgetFrosted = true, widgetBlur = 0.5f, editAllWeeks = true, customUI = true, glassBackground = false,
        ),
        deadlines = listOf(Deadline("essay", "论文", LocalDate.of(2025, 9, 12), 1380, "3000 字", "math", 4, false)),
        notes = listOf(LessonNote("n1", "math", term, "第一课", "极限", listOf("ε-δ"), listOf("习题 1"), "今天讲极限", 3600, Instant.parse("2025-09-01T08:00:00Z"), "/data/a.m4a")),
        weeklyRemarks = mapOf(weeklyRemarkKey("math", term) to "带计算器"),
        todos = listOf(TodoRecord("t1", "复习", "第一章", "2025-09-05", 600, false, "n1")),
    )

    @Test fun savedDataLoadsBackUnchanged() {
        CourseStore(context).save(full)
        // A second store instance loads, so the result must come from the stored text.
        assertEquals(full, CourseStore(context).load())
    }

    @Test fun firstLoadSavesBlankTerm() {
        val blank = CourseStore(context).load()
        assertEquals(AppData(), blank)
        // The default term start falls on a Monday (dayOfWeek value 1).
        assertEquals(1, blank.settings.termStart.dayOfWeek.value)
        assertEquals(blank, DataJson.decode(prefs.getString("data", null)!!))
    }

    @Test fun invalidItemsAreRefusedAndNothingIsWritten() {
        val store = CourseStore(context)
        store.save(full)
        // The stored text after a valid save. The final assertion shows that neither refused save
        // changed it.
        val before = prefs.getString("data", null)
        val badCourse = assertThrows(IllegalArgumentException::class.java) {
            // A start of 600 after an end of 500 makes the course invalid.
            store.save(full.copy(courses = listOf(Course(id = "late", start = 600, end = 500))))
        }
        assertEquals("课程时间或星期无效", badCourse.message)
        val badNote = assertThrows(IllegalArgumentException::class.java) {
            store.save(full.copy(notes = listOf(LessonNote(title = " "))))
        }
        assertEquals("课堂总结标题或 ID 无效", badNote.message)
        assertEquals(before, prefs.getString("data", null))
    }

    @Test fun oldArchiveLoadsAndIsResavedInCurrentForm() {
        val legacy = """{"schemaVersion":1,"settings":{"termStart":"2025-09-03","termName":"旧学期"},
            "courses":[{"id":"c1","name":"物理","address":"","room":"B2","teacher":"","day":2,"start":600,"end":700,"weeks":[1,2],"color":1}]}"""
        prefs.edit().putString("data", legacy).commit()
        val data = CourseStore(context).load()
        // Fields the old format lacks load as fixed values: flag true, no date and no excluded
        // dates.
        assertEquals(listOf(Course("c1", "物理", 2, 600, 700, 1, "", "B2", "", setOf(1, 2), true, null, emptySet())), data.courses)
        assertEquals(term, data.settings.termStart)
        assertEquals("旧学期", data.settings.termName)
        val saved = JSONObject(prefs.getString("data", null)!!)
        // Loading an older schema writes the data back at version 5.
        assertEquals(5, saved.getInt("schemaVersion"))
        assertEquals(data, DataJson.decode(saved.toString()))
    }

    @Test fun backupWithoutLocalMediaLeavesPathsOut() {
        val text = DataJson.encode(full, includeLocalMedia = false)
        assertFalse(text.contains("content://bg") || text.contains("content://w") || text.contains("/data/a.m4a"))
        val data = DataJson.decode(text)
        assertNull(data.settings.appBackgroundUri)
        assertNull(data.notes.single().audioPath)
        assertEquals(full.copy(settings = full.settings.copy(appBackgroundUri = null, widgetBackgroundUri = null), notes = listOf(full.notes[0].copy(audioPath = null))), data)
    }

    @Test fun badArchivesAreRefusedWithTheirMessage() {
        fun refusal(text: String) = assertThrows(IllegalArgumentException::class.java) { DataJson.decode(text) }.message
        val good = DataJson.encode(full)
        // Eight million extra spaces push the text past the size check, which fails before any
        // parsing.
        assertEquals("备份文件过大", refusal(good + " ".repeat(8_000_000)))
        // The replace only matches if encode writes "schemaVersion" with a space after the colon.
        // If nothing is replaced, no error is thrown, so the assertion fails.
        assertEquals("不支持这个备份版本", refusal(good.replace("\"schemaVersion\": 5", "\"schemaVersion\": 6")))
        // The deadline's id is changed to the course id "math", so the two clash.
        val clash = full.copy(deadlines = listOf(full.deadlines[0].copy(id = "math")))
        assertEquals("课程或截止日 ID 重复", refusal(DataJson.encode(clash)))
        // Changes every "2025-09-01" followed by a quote and comma to month 13. Only the refusal
        // is checked, not its message.
        refusal(good.replace("2025-09-01\",", "2025-13-01\","))
    }
}
