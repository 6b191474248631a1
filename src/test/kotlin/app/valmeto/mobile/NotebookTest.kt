package app.valmeto.mobile

import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import app.valmeto.stubs.ServiceStandIn
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * Set by openNotebooks and used by the centerOf and touch extensions in the tests.
 */
private lateinit var activity: MainActivity

/** Signed up against the stand-in with two processed recordings, on the dock's notebooks with "高数" made there. */
private fun openNotebooks(): Triple<Screen, ValmetoViewModel, String> {
    System.setProperty("serviceUrl", "http://127.0.0.1:${ServiceStandIn.start(0)}/api/v1")
    activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val vm = activity.model
    runBlocking { vm.cloud.captcha().let { vm.cloud.register("nb@example.com", "secret123", it.id, ServiceStandIn.lastCaptcha()) }; vm.cloudSessionChanged() }
    vm.save(vm.savedData.copy(notes = listOf(LessonNote(title = "极限", summary = "极限描述趋近。"), LessonNote(title = "导数", transcript = "导数是变化率。"))))
    val screen = Screen(activity).apply { settle() }
    // The guide may still be pending on a fresh start, and it must be skipped before the dock can
    // be used.
    if (vm.tutorialPending) screen.click("跳过")
    screen.click("笔记")
    screen.click("新建笔记"); screen.type("名称", "高数"); screen.click("保存")
    return Triple(screen, vm, vm.cloudSession!!.userId)
}

// Each class runs in its own JVM, so each test gets its own application.
@Config(qualifiers = "w400dp-h1400dp")
@RunWith(RobolectricTestRunner::class)
class NotebookTest {
    @Test
    fun notebooksAreListedNewestFirstAndCappedAndRecordingsAreAddedOnceAndRemoved() {
        val (screen, vm, owner) = openNotebooks()
        val store = vm.notebooks.store
        // Makes the next notebook's creation time later than 高数's, so the newest-first order is
        // clear.
        Thread.sleep(5)
        screen.click("新建笔记"); screen.type("名称", "线代"); screen.click("保存")
        assertEquals(listOf("线代", "高数"), store.books(owner).map { it.title })
        screen.click("线代"); screen.click("重命名"); screen.type("名称", "线性代数"); screen.click("保存")
        assertEquals(listOf("线性代数", "高数"), store.books(owner).map { it.title })

        screen.click("添加录音"); screen.click("加入笔记"); screen.click("知道了")
        val book = store.books(owner).first()
        // The dialog adds both stored recordings to the newest notebook.
        assertEquals(setOf("极限", "导数"), store.sources(owner, book.id).map { it.title }.toSet())
        vm.notebooks.addRecordings(owner, book.id, vm.savedData.notes.take(1))
        // Adding a recording already in the notebook adds nothing.
        assertTrue(vm.notebooks.message.startsWith("已加入 0 份资料；重复资料自动跳过"))
        screen.settle(); screen.click("知道了")
        screen.click("移除此资料"); screen.click("移除")
        assertEquals(1, store.sources(owner, book.id).size)

        // The recordings library's "加入笔记" makes a notebook of the chosen recording.
        screen.click("返回"); screen.click("录音")
        // Swipes the recording row 300 px to the left to reveal its actions.
        activity.centerOf(screen, "极限").let { activity.touch(it, it - Offset(300f, 0f)) }
        screen.click("加入笔记"); screen.click("加入笔记")
        assertEquals(listOf("极限"), store.sources(owner, store.books(owner).first().id).map { it.title })

        // Together with 高数, 线性代数 and the library's notebook, this makes exactly 100, so the next
        // creation is refused.
        repeat(97) { store.create(owner, "本 $it") }
        screen.click("笔记")
        screen.click("新建笔记"); screen.type("名称", "第101本"); screen.click("保存")
        assertTrue("最多创建 100 本笔记本" in screen.texts())
        assertEquals(100, store.books(owner).size)
    }
}

@Config(qualifiers = "w400dp-h1400dp")
@RunWith(RobolectricTestRunner::class)
class NotebookSourcesTest {
    @Test
    fun aDocumentBecomesASourceAQuestionIsAnsweredAndOneAskedWithTheServiceDownIsRetried() {
        val (screen, vm, owner) = openNotebooks()
        screen.click("高数")
        val book = vm.notebooks.store.books(owner).single()
        val app = RuntimeEnvironment.getApplication()
        val notice = mutableStateOf("")
        // Writes the text to notes.txt in the cache directory and imports it into 高数 through the
        // same path as a picked file. Messages land in notice.
        fun import(text: String) = runBlocking {
            importPickedFile(mutableStateOf(false), app, Uri.fromFile(File(app.cacheDir, "notes.txt").apply { writeText(text) }), owner, {}, vm.notebooks, book.id, notice)
        }
        import("")
        assertEquals("文件为空", notice.value)
        import("极限描述函数的趋近。导数是变化率。")
        screen.await { !vm.notebooks.busy && "知道了" in texts() }
        assertEquals("极限描述函数的趋近。导数是变化率。", vm.notebooks.store.sources(owner, book.id).single().text)
        // No import is left pending once the source is stored.
        assertTrue(vm.notebooks.store.imports(owner, book.id).isEmpty())
        screen.click("知道了")

        screen.click("向左滑动进入问答")
        screen.type("提问", "导数是什么"); screen.click("发送")
        screen.await { "关于“导数是什么”，资料中写道：“导数是变化率。”" in texts() }
        screen.click("引用 c1")
        assertTrue("导数是变化率。" in screen.texts())

        val url = System.getProperty("serviceUrl")
        // Port 1 is unreachable, so the next question fails and is kept for retrying.
        System.setProperty("serviceUrl", "http://127.0.0.1:1/api/v1")
        screen.type("提问", "极限呢"); screen.click("发送")
        screen.await { !vm.notebooks.busy && "知道了" in texts() }
        screen.click("知道了")
        screen.await { "问题已保留，尚未取得回答" in texts() }
        System.setProperty("serviceUrl", url)
        screen.click("继续查询 / 重试")
        screen.await { "关于“极限呢”，资料中写道：“极限描述函数的趋近。”" in texts() }
    }
}
