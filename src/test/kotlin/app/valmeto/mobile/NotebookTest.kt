package app.valmeto.mobile

import android.net.Uri
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import app.valmeto.stubs.ServiceStandIn
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Signed up against the stand-in, on the dock's notebooks with one notebook made through the screen: the screen, the view model, the owner. */
private fun openNotebooks(): Triple<Screen, ValmetoViewModel, String> {
    ServiceStandIn.start(0)
    System.setProperty("serviceUrl", ServiceStandIn.url())
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val vm = activity.model
    runBlocking { vm.cloud.captcha().let { vm.cloud.register("nb@example.com", "secret123", it.id, ServiceStandIn.lastCaptcha()) }; vm.cloudSessionChanged() }
    val screen = Screen(activity).apply { settle(); click("笔记") }
    screen.click("新建笔记"); screen.type("名称", "高数"); screen.click("保存")
    return Triple(screen, vm, vm.cloudSession!!.userId)
}

private fun await(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }
}

@RunWith(RobolectricTestRunner::class)
class NotebookTest {
    @Test
    fun notebooksAreListedNewestFirstTheHundredAndFirstIsRefusedAndRepeatedRecordingsAreSkipped() {
        val (screen, vm, owner) = openNotebooks()
        val store = vm.notebooks.store
        Thread.sleep(5); store.create(owner, "线代")
        screen.settle()
        assertEquals(listOf("线代", "高数"), store.books(owner).map { it.title })
        assertTrue(screen.texts().containsAll(listOf("线代", "高数")))
        repeat(98) { store.create(owner, "本 $it") }
        screen.click("新建笔记"); screen.type("名称", "第101本"); screen.click("保存")
        assertTrue(screen.texts().contains("最多创建 100 本笔记本"))
        assertEquals(100, store.books(owner).size)

        val book = store.books(owner).last()
        val notes = listOf(LessonNote(title = "极限", summary = "极限描述趋近。"), LessonNote(title = "导数", transcript = "导数是变化率。"))
        vm.notebooks.addRecordings(owner, book.id, notes)
        vm.notebooks.addRecordings(owner, book.id, notes.take(1))
        assertEquals(listOf("极限", "导数"), store.sources(owner, book.id).map { it.title })
        assertTrue(vm.notebooks.message.contains("已加入 0 份资料；重复资料自动跳过"))
    }

    @Test
    fun aDocumentBecomesASourceAnEmptyOneIsRefusedAndAQuestionIsAnsweredAndRetried() {
        val (screen, vm, owner) = openNotebooks()
        screen.click("高数")
        val book = vm.notebooks.store.books(owner).single()
        val notice = mutableStateOf("")
        val dir = RuntimeEnvironment.getApplication().cacheDir
        val empty = File(dir, "empty.txt").apply { writeText("") }
        runBlocking { importPickedFile(mutableStateOf(false), RuntimeEnvironment.getApplication(), Uri.fromFile(empty), owner, {}, vm.notebooks, book.id, notice) }
        assertEquals("文件为空", notice.value)
        val text = File(dir, "notes.txt").apply { writeText("极限描述函数的趋近。导数是变化率。") }
        runBlocking { importPickedFile(mutableStateOf(false), RuntimeEnvironment.getApplication(), Uri.fromFile(text), owner, {}, vm.notebooks, book.id, notice) }
        await { !vm.notebooks.busy }
        val source = vm.notebooks.store.sources(owner, book.id).single()
        assertEquals("极限描述函数的趋近。导数是变化率。", source.text)
        assertTrue(vm.notebooks.store.imports(owner, book.id).isEmpty())
        screen.settle(); screen.click("知道了")

        screen.click("向左滑动进入问答")
        screen.type("提问", "导数是什么"); screen.click("发送")
        await { screen.texts().any { it.contains("资料中写道：“导数是变化率。”") } }

        ServiceStandIn.stop()
        screen.type("提问", "极限呢"); screen.click("发送")
        await { !vm.notebooks.busy }; screen.settle(); screen.click("知道了")
        assertTrue(screen.texts().contains("问题已保留，尚未取得回答"))
        ServiceStandIn.start(0); System.setProperty("serviceUrl", ServiceStandIn.url())
        screen.click("继续查询 / 重试")
        await { screen.texts().any { it.contains("关于“极限呢”") } }
    }
}
