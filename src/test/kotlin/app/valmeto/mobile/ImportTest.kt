package app.valmeto.mobile

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import im.valmeto.shared.TodoRecord
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import app.valmeto.stubs.ServiceStandIn
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.time.LocalDate

/** The app started with the guide skipped and a term from 2025-09-01; the dock's 识别, then the import hub unless hub is false. */
private fun openImportHub(hub: Boolean = true): Pair<MainActivity, Screen> {
    val (activity, screen) = startApp()
    val model = activity.model
    model.save(model.savedData.copy(settings = model.savedData.settings.copy(termStart = LocalDate.of(2025, 9, 1))))
    screen.click("识别")
    if (hub) screen.click("导入课表")
    return activity to screen
}

/** Answers the picker that the last tap opened with a file holding text. */
private fun pickFile(activity: MainActivity, screen: Screen, name: String, text: String, action: String = Intent.ACTION_OPEN_DOCUMENT) {
    val request = shadowOf(activity).nextStartedActivityForResult
    assertEquals(action, request.intent.action)
    val file = File(activity.filesDir, name).apply { writeText(text) }
    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    screen.settle()
}

// A tall screen: the preview's list lays out only what fits.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
class CourseTableImportTest {
    @Test
    fun pastedRowsAreAddedWithTheirColoursAndErrorsListedThenABackupRestoresItsCourses() {
        val (activity, screen) = openImportHub()
        val model = activity.model
        model.save(model.savedData.copy(courses = listOf(Course(id = "old", name = "高等数学", address = "东校区博学楼", room = "A201", color = 5))))

        // Two good rows (TSV and CSV) and a bad one: the preview lists both and the error, and asks before applying.
        screen.click("粘贴导入")
        activity.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("", "高等数学\t1\t08:10\t09:40\t东校区博学楼\tA201\n\"大学英语\",3,10:00,11:40,西校区,B105\n物理,8,10:00,11:00"))
        screen.click("读取剪贴板")
        screen.click("识别并预览")
        val texts = screen.texts()
        assertTrue(texts.toString(), texts.containsAll(listOf("高等数学", "大学英语", "第 3 行：星期无效", "1 项需要核对")))
        assertEquals(2, texts.count { it == "新增" })
        screen.click("忽略无法识别的内容，仅导入有效课程")
        screen.click("确认并应用")
        // The course already there keeps its colour for its new row; the new course takes the next one.
        assertEquals(listOf("高等数学" to 5, "高等数学" to 5, "大学英语" to 2), model.savedData.courses.map { it.name to it.color })
        assertEquals(listOf(3, 600, 700), model.savedData.courses[2].let { listOf(it.day, it.start, it.end) })
        assertNull(model.importPreview)

        // A backup of these courses, restored over other data: courses and settings come back, local todos stay, the deadline goes.
        val local = TodoRecord("t1", "交作业", "", null, null, false, null)
        val saved = TodoRecord("t2", "复习", "", "2025-09-20", 600, false, null)
        val backup = model.savedData.copy(todos = listOf(saved))
        model.save(AppData(todos = listOf(local), deadlines = listOf(Deadline(title = "期中复习"))))
        screen.click("识别")
        screen.click("导入课表")
        screen.click("选择文件")
        pickFile(activity, screen, "backup.json", DataJson.encode(backup))
        assertTrue(screen.texts().containsAll(listOf("大学英语", "复习", "2025-09-20 10:00", "完整恢复将替换当前课程、截止日及设置。", "删除", "期中复习")))
        screen.click("我确认用此备份替换全部课程和设置")
        screen.click("恢复完整备份")
        assertEquals(backup.courses, model.savedData.courses)
        assertEquals(LocalDate.of(2025, 9, 1), model.savedData.settings.termStart)
        assertEquals(listOf(local, saved), model.savedData.todos)
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
class CalendarImportTest {
    @Test
    fun aWeeklyEventBecomesACourseAtItsZonesTimeAndAOneOffEventASingleDateCourseAndCancelKeepsTheData() {
        // The first commit's resolver comes ahead of biweekly's own class of that name.
        val resolver = javaClass.classLoader!!.getResource("biweekly/io/DefaultGlobalTimezoneIdResolver.class")!!.toString()
        assertTrue(resolver, resolver.startsWith("file:") && resolver.contains("/classes/biweekly/"))

        val (activity, screen) = openImportHub()
        val before = activity.model.savedData
        screen.click("导入")
        screen.click("导入")
        pickFile(activity, screen, "term.ics", """
            BEGIN:VCALENDAR
            VERSION:2.0
            BEGIN:VEVENT
            UID:1
            SUMMARY:法语
            LOCATION:B201
            DTSTART;TZID=/mozilla.org/20050126_1/Europe/Paris:20250903T100000
            DTEND;TZID=/mozilla.org/20050126_1/Europe/Paris:20250903T113000
            RRULE:FREQ=WEEKLY;COUNT=3
            END:VEVENT
            BEGIN:VEVENT
            UID:2
            SUMMARY:讲座
            DTSTART;TZID=Asia/Shanghai:20250910T140000
            DTEND;TZID=Asia/Shanghai:20250910T150000
            END:VEVENT
            END:VCALENDAR
        """.trimIndent().replace("\n", "\r\n"))
        val texts = screen.texts()
        assertTrue(texts.toString(), texts.containsAll(listOf("法语", "周三 · 周次：1-3 10:00–11:30", "课堂地址：B201", "讲座", "2025-09-10 14:00–15:00")))
        assertFalse(texts.toString(), texts.any { it.endsWith("需要核对") })

        screen.click("取消")
        assertNull(activity.model.importPreview)
        assertEquals(before, activity.model.savedData)
        assertEquals(before, activity.model.data)
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
class AssistantTest {
    @Test
    fun aCommandsCoursesArePreviewedAndAppliedAPictureAndAFileAreRecognizedAndTheHistoryReopensAResult() {
        ServiceStandIn.start(0)
        System.setProperty("serviceUrl", ServiceStandIn.url())
        val (activity, screen) = openImportHub(hub = false)
        val model = activity.model
        signIn("ai@example.com")
        screen.click("导入课表")
        screen.click("识别")
        val command = "帮我加上这门课\n线性代数,2,10:00,11:40,南校区,C301"
        screen.type("告诉 AI 要怎样调整课表", command)
        screen.click("发送")
        screen.click("图片")
        pickFile(activity, screen, "photo.jpg", "no picture", Intent.ACTION_GET_CONTENT)
        screen.click("文件")
        pickFile(activity, screen, "table.csv", "高等数学,1,08:10,09:40,东校区博学楼,A201")
        assertTrue(screen.texts().containsAll(listOf(command, "[图片]", "[文件] table.csv")))
        assertEquals(3, screen.texts().count { it == "正在处理…" })

        // The queue's job sends the three; the command's changes open the preview first.
        assertTrue(runBlocking { AiBackgroundWork.run(RuntimeEnvironment.getApplication()) })
        screen.await { "我已核对并确认应用这次课表改动" in texts() }
        assertTrue(screen.texts().containsAll(listOf("线性代数", "课堂地址：南校区 C301", "新增")))
        screen.click("我已核对并确认应用这次课表改动")
        screen.click("确认并应用")
        assertEquals(listOf("线性代数"), model.savedData.courses.map { it.name })

        // Back in 识别: the picture gave no courses, the file's course waits in its own preview.
        screen.click("识别")
        screen.await { "确认后追加到课表，原有内容保留。" in texts() }
        assertTrue(screen.texts().contains("高等数学"))
        screen.click("取消")
        assertTrue(screen.texts().containsAll(listOf("已按指令添加 1 节课程，请在预览中核对", "未识别到课程", "识别到 1 节课程，请在预览中核对")))
        assertEquals(listOf("线性代数"), model.savedData.courses.map { it.name })

        // AI history lists the three tasks; the applied command reopens its preview.
        screen.click("AI 历史")
        val texts = screen.texts()
        assertTrue(texts.toString(), texts.containsAll(listOf(command, "image", "table.csv")) && texts.any { it.startsWith("已应用 · ") })
        screen.click(command)
        assertTrue(screen.texts().containsAll(listOf("导入预览", "我已核对并确认应用这次课表改动")))

        // The file's result, applied from the history and then reopened and applied again, is stored once.
        screen.click("取消")
        repeat(2) { listOf("识别", "AI 历史", "table.csv", "确认并应用").forEach(screen::click) }
        assertEquals(listOf("线性代数", "高等数学"), storedCourses().map { it.name })
    }
}
