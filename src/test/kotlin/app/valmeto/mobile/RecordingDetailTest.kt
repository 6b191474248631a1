package app.valmeto.mobile

import android.content.Intent
import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import app.valmeto.stubs.ServiceStandIn
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

private val note = LessonNote(id = "n1", title = "函数课", summary = "极限描述趋近。导数是变化率。", keyPoints = listOf("极限的定义"),
    actionItems = listOf("复习极限", "完成习题"))

@RunWith(RobolectricTestRunner::class)
class RecordingInsightsStoreTest {
    @Test
    fun turnsAndTheChecklistStayAcrossAReopen() {
        val app = RuntimeEnvironment.getApplication()
        val store = RecordingInsightsStore(app)
        val turn = store.create("u1", note, "极限是什么？")
        // The failure code is recorded on the turn first, so the retries below act on a failed
        // turn.
        store.failed(turn, "SERVER_UNAVAILABLE")
        // A failure that may pass is asked again under its request id; a confirmed fresh request gets a new one.
        assertEquals(turn.requestId, store.retry("u1", note, turn.id).requestId)
        val fresh = store.retry("u1", note, turn.id, mayStartNewRequest = true, confirmFreshRequest = true)
        assertNotEquals(turn.requestId, fresh.requestId)
        // The fresh request is completed with one citation. The later LATE failure must not
        // replace it, because the reopened store still reports answered.
        store.complete(fresh, NoteInsightAnswer("趋近", listOf(NoteCitation("c1", "summary", 0, "极限描述趋近。"))))
        store.failed(fresh, "LATE")
        store.check("u1", "n1", "复习极限", true)
        store.check("u1", "n1", "完成习题", true)
        // Unticking the second item must leave only the first ticked after the reopen.
        store.check("u1", "n1", "完成习题", false)
        // Closes this store before a second store is opened on the same application, so the
        // assertions read what was kept.
        store.close()

        val again = RecordingInsightsStore(app)
        // single() also shows that the retries replaced the one turn rather than adding new ones.
        val saved = again.turns("u1", note).single()
        assertEquals(listOf("answered", "趋近", "极限描述趋近。"), listOf(saved.status, saved.answer!!.text, saved.answer!!.citations.single().quote))
        assertEquals(setOf("复习极限"), again.checked("u1", "n1"))
        // Turns and ticks are kept per user, so u2 sees none of u1's.
        assertTrue(again.turns("u2", note).isEmpty() && again.checked("u2", "n1").isEmpty())
        // The next question carries the answered one as history.
        assertEquals("极限是什么？", again.create("u1", note, "导数呢？").history.getJSONObject(0).getString("question"))
        again.close()
    }
}

// A tall screen, so the whole note and its questions are composed without scrolling.
@Config(qualifiers = "w400dp-h1400dp")
@RunWith(RobolectricTestRunner::class)
class RecordingDetailTest {
    /**
     * Starts on the recordings screen and opens the note by its title.
     */
    private fun open(): Pair<MainActivity, Screen> = startOnRecord().also { it.second.click("函数课") }

    @Test
    fun theChecklistIsSavedAQuestionIsAnsweredThroughTheQueueAndAFailedOneIsRetried() {
        val url = "http://127.0.0.1:${ServiceStandIn.start(0)}/api/v1"
        System.setProperty("serviceUrl", url)
        val first = Robolectric.buildActivity(MainActivity::class.java).setup()
        val vm = first.get().model
        val owner = runBlocking { vm.cloud.captcha().let { vm.cloud.register("n@example.com", "secret123", it.id, ServiceStandIn.lastCaptcha()) } }.userId
        vm.save(vm.savedData.copy(notes = listOf(note), courses = listOf(Course(id = "c1", name = "线代", date = LocalDate.of(2026, 3, 2)))))
        // Destroys the seeding activity, so open() builds a fresh one from the saved note and
        // course.
        first.pause().stop().destroy()

        var (activity, screen) = open()
        assertTrue(screen.texts().containsAll(listOf("极限描述趋近。导数是变化率。", "极限的定义", "复习极限", "完成习题")))
        screen.click("复习极限")
        screen.click("完成习题")
        screen.click("从录音总结添加")
        screen.click("从录音总结添加")
        assertEquals(listOf("复习极限" to "n1"), activity.model.savedData.todos.map { it.title to it.sourceNoteID })
        screen.click("暂不关联课程"); screen.click("线代 · 2026-03-02")
        // Choosing the course in the unlinked-course picker stores both its id and its date on the
        // note.
        assertEquals("c1" to LocalDate.of(2026, 3, 2), activity.model.savedData.notes.single().let { it.courseId to it.occurrenceDate })
        // A second activity replaces the one in use. Later intents go to its controller, and the
        // Screen must be rebuilt around it.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup().also { activity = it.get() }
        screen = Screen(activity).apply { settle() }
        // A launch from finished AI work opens its note only when the work is the signed-in owner's.
        for (who in listOf("someone else", owner)) {
            // The stranger's launch is tried first. If the owner's came first, the note would
            // already be open and the check would show nothing.
            controller.newIntent(Intent(activity, MainActivity::class.java).putExtra("openAiBackground", true).putExtra("aiWorkOwner", who).putExtra("aiWorkNoteId", "n1"))
            screen.settle()
            assertEquals(who == owner, "极限描述趋近。导数是变化率。" in screen.texts())
        }
        // Both stay ticked: unticking one leaves the other.
        screen.click("完成习题")
        // A new store is read on each poll, so this waits until the untick has been saved.
        screen.await { RecordingInsightsStore(activity).checked(owner, "n1") == setOf("复习极限") }

        // With the service down the question is kept, and asked again once it is back.
        System.setProperty("serviceUrl", "http://127.0.0.1:1/api/v1")
        screen.type("就这份录音提问", "极限是什么？")
        screen.click("提问")
        // The queued question is run against the closed port, so it fails, and the result is then
        // handed to the model.
        runBlocking { AiBackgroundWork.run(activity) }
        activity.model.consumeAiBackgroundResults()
        screen.await { "问题已保留，尚未取得回答" in screen.texts() }
        System.setProperty("serviceUrl", url)
        screen.click("继续查询 / 重试")
        // With the url restored, the retried question's run must report true.
        assertTrue(runBlocking { AiBackgroundWork.run(activity) })
        activity.model.consumeAiBackgroundResults()
        screen.await { "关于“极限是什么？”，笔记中写道：“极限描述趋近。”" in screen.texts() }
        screen.click("引用 c1")
        assertTrue("极限描述趋近。" in screen.texts())
        // No AI work is left queued for the owner once the answer is shown.
        assertTrue(activity.model.aiWork.tasks(owner).isEmpty())
    }
}

@Config(qualifiers = "w400dp-h1400dp")
@RunWith(RobolectricTestRunner::class)
class RecordingSummaryAndMindMapTest {
    /** Two fingers [from] px either side of [c], spread to [to] px. */
    private fun MainActivity.pinch(c: Offset, from: Float, to: Float) {
        // One down time for every event of the gesture, as a single touch stream needs.
        val t = SystemClock.uptimeMillis()
        // Pointer i sits at c.x + (2i − 1)·d. With n = 2 the two fingers are at c.x − d and c.x +
        // d, both on y = c.y. Each event is dispatched to the decor view and then recycled.
        fun send(action: Int, d: Float, n: Int = 2) = MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, n,
            Array(n) { MotionEvent.PointerProperties().apply { id = it } }, Array(n) { MotionEvent.PointerCoords().apply { x = c.x + (2 * it - 1) * d; y = c.y } },
            0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0).let { window.decorView.dispatchTouchEvent(it); it.recycle() }
        // The first finger goes down alone. The second joins as pointer index 1, which sits in the
        // action's index bits from bit 8 (256).
        send(MotionEvent.ACTION_DOWN, from, 1); send(MotionEvent.ACTION_POINTER_DOWN or 256, from)
        // Ten moves, with a frame after each. For from = 50dp and to = 100dp, step 5 puts the
        // fingers 75dp either side of c.
        for (s in 1..10) { send(MotionEvent.ACTION_MOVE, from + (to - from) * s / 10); frames(16) }
        // The second pointer lifts first and the last finger then lifts alone. The frames after
        // the gesture let it finish.
        send(MotionEvent.ACTION_POINTER_UP or 256, to); send(MotionEvent.ACTION_UP, to, 1); frames(500)
    }

    @Test
    fun theSummaryIsRegeneratedInEnglishAndTheMindMapPansZoomsAndOpensANode() {
        System.setProperty("serviceUrl", "http://127.0.0.1:${ServiceStandIn.start(0)}/api/v1")
        val first = Robolectric.buildActivity(MainActivity::class.java).setup()
        val vm = first.get().model
        val owner = runBlocking { vm.cloud.captcha().let { vm.cloud.register("m@example.com", "secret123", it.id, ServiceStandIn.lastCaptcha()) } }.userId
        // Four sentences under a heading, so the cut to three can be seen below.
        vm.save(vm.savedData.copy(notes = listOf(note.copy(summary = "# 极限\n极限描述趋近。导数是变化率。积分是面积。补充一句。"))))
        first.pause().stop().destroy()

        val (activity, screen) = startOnRecord()
        fun work() { runBlocking { AiBackgroundWork.run(activity) }; activity.model.consumeAiBackgroundResults() }
        screen.click("函数课"); screen.click("English"); screen.click("生成新总结")
        screen.await { "继续" in screen.texts() }
        screen.click("继续")
        // Read while the task is still queued, before work() runs it, so the task's input must
        // carry the chosen language.
        assertEquals("en", activity.model.aiWork.run { input(tasks(owner).single()).getString("language") })
        work()
        // The stand-in keeps the first three sentences.
        screen.await { "极限描述趋近。导数是变化率。积分是面积。" in screen.texts() }
        // The saved summary keeps the heading line and drops the fourth sentence.
        assertEquals("# 极限\n极限描述趋近。导数是变化率。积分是面积。", activity.model.savedData.notes.single().summary)

        // The title's box and the heading's, fitted at zoom 1 either side of the canvas' centre c.
        screen.click("思维导图")
        work()
        screen.await { "极限" in screen.texts() && "函数课" in screen.texts() }
        val dp = activity.resources.displayMetrics.density
        // Walks up from the heading's node to the nearest vertically scrolling ancestor. Its
        // window bounds place the list that sits under the canvas.
        val list = generateSequence(screen.node("极限")) { it.parent }.first { SemanticsProperties.VerticalScrollAxisRange in it.config }.boundsInWindow
        // The canvas centre is taken to be 160dp above the list's top, on the list's horizontal
        // centre.
        val c = Offset(list.center.x, list.top - 160 * dp)
        fun tap(x: Float, y: Float) = activity.touch(c + Offset(x, y) * dp, c + Offset(x, y) * dp)
        tap(-92f, 0f) // the title's panel alone shows
        assertTrue("极限" !in screen.texts())
        // The pinch doubles the distance between the fingers, from 100dp to 200dp.
        activity.pinch(c, 50 * dp, 100 * dp) // the heading's box now reaches y 25
        tap(92f, 25f)
        assertTrue("极限" in screen.texts())
        // A level drag of 200dp to the right at 60dp below the centre pans the map without tapping
        // a node.
        activity.touch(c + Offset(-100f, 60f) * dp, c + Offset(100f, 60f) * dp) // the title's box comes under x 92
        tap(92f, 0f)
        assertTrue("极限" !in screen.texts())
    }
}
