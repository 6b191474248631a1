/*
 * Runs queued AI tasks end to end under Robolectric against ServiceStandIn, with an account signed
 * up through the app's own client. startSignedIn returns the controller and the owner id that
 * every enqueue, retry and task lookup is keyed by. The tests enqueue on the model's aiWork and
 * call AiBackgroundWork.run directly in place of the scheduled job. await then turns the main
 * looper until the model's lists catch up. In these tests run returns false only while a task is
 * left waiting for a retry; a result, a cancel and a refused request all give true.
 */
package app.valmeto.mobile

import android.app.job.JobScheduler
import android.os.Looper
import app.valmeto.stubs.ServiceStandIn
import java.net.ServerSocket
import java.time.Duration
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The app started against the service's stand-in, with an account signed up through its client: the controller and the owner. */
private fun startSignedIn(): Pair<ActivityController<MainActivity>, String> {
    ServiceStandIn.start(0)
    System.setProperty("serviceUrl", ServiceStandIn.url())
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val cloud = controller.get().model.cloud
    // register needs the id of a fresh captcha, and ServiceStandIn.lastCaptcha supplies its
    // answer, so sign-up passes without reading the image.
    val session = runBlocking { cloud.captcha().let { cloud.register("ai@example.com", "secret123", it.id, ServiceStandIn.lastCaptcha()) } }
    return controller to session.userId
}

/** Runs the main looper until condition holds. */
private fun await(condition: () -> Boolean) {
    // A condition that never holds fails with "timed out" after 15 s rather than hanging the test.
    val end = System.currentTimeMillis() + 15_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
        // The sleep leaves time for work on other threads to post; idleFor then runs the main
        // looper's messages due within the next 50 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }
}

/**
 * A getter, so each test reads the Application that Robolectric made for it.
 */
private val app get() = RuntimeEnvironment.getApplication()

@RunWith(RobolectricTestRunner::class)
class AiBackgroundWorkTest {
    @Test
    fun aQueuedTaskRunsInTheJobAndItsResultReachesTheAppAfterARestart() {
        val (controller, owner) = startSignedIn()
        val first = controller.get().model
        first.aiWork.enqueue(owner, "command", "r1", JSONObject().put("command", "把高数移到周五"))
        // Enqueueing alone must already have scheduled a job for AiBackgroundJobService, even
        // though the test runs the work itself.
        assertTrue(app.getSystemService(JobScheduler::class.java)!!.allPendingJobs.any { it.service.className == AiBackgroundJobService::class.java.name })
        controller.pause().stop().destroy()

        val again = Robolectric.buildActivity(MainActivity::class.java).setup()
        val vm = again.get().model
        // A new model, so the queued state checked next comes from what was stored, not from the
        // first model's memory.
        assertNotSame(first, vm)
        assertEquals(listOf("queued"), vm.aiWork.tasks(owner).map { it.state })
        assertTrue(runBlocking { AiBackgroundWork.run(app) })
        // The tests expect the model to take in the finished task once the activity resumes.
        again.pause().resume()
        await { vm.aiTasks.any { it.state == "result" } }
        val done = vm.aiTasks.single()
        // ServiceStandIn echoes the command and reports that the schedule was not changed.
        assertEquals("收到：把高数移到周五（未改动课表）", runBlocking { vm.fetchAiTaskResult(done) }.getString("reply"))
        assertEquals(listOf("把高数移到周五" to "result"), vm.aiTaskHistory.map { it.title to it.status })
        // Consuming the result removes the task, so the owner's queue ends empty.
        runBlocking { vm.consumeAiTask(done) }
        assertTrue(vm.aiWork.tasks(owner).isEmpty())
    }
}

@RunWith(RobolectricTestRunner::class)
class AiTaskCancelAndFailureTest {
    @Test
    fun aCancelReachesTheServiceATerminalFailureStopsWithItsMessageAndAnInterruptedTaskIsRetried() {
        val (controller, owner) = startSignedIn()
        val vm = controller.get().model
        // The resummary result expected later is this summary minus its last sentence: four
        // sentences in, the first three back.
        val note = NoteExchange.encodeNote(LessonNote(title = "函数", summary = "极限描述趋近。导数是变化率。积分是累积。课后有作业。"), false)

        // A running command is stopped: the run tells the service, whose job is cancelled.
        vm.aiWork.enqueue(owner, "command", "m1", JSONObject().put("command", "把高数移到周五"))
        // On its own thread, because run blocks while this thread waits for the running state and
        // sends the cancel.
        val run = thread { runBlocking { AiBackgroundWork.run(app) } }
        // Cancelling only once the task is running makes the cancel go to the service, which
        // ServiceStandIn.aiState then confirms.
        await { vm.aiWork.tasks(owner).single().state == "running" }
        vm.cancelTask(vm.aiWork.tasks(owner).single())
        run.join()
        assertEquals("cancelled", ServiceStandIn.aiState("m1"))
        // After the run, the task no longer has a cancel waiting to be sent.
        assertFalse(vm.aiWork.tasks(owner).single().cancelPending)

        // A refused request stops; an unreachable service leaves the task to a retry, which then succeeds.
        vm.aiWork.enqueue(owner, "command", "c1", JSONObject().put("command", " "))
        assertTrue(runBlocking { AiBackgroundWork.run(app) })
        val serviceUrl = ServiceStandIn.url()
        // The port is read and its socket closed at once, so nothing listens there and the
        // connection fails.
        System.setProperty("serviceUrl", "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/api/v1")
        vm.aiWork.enqueue(owner, "resummary", "s1", JSONObject().put("note", note), "n1")
        assertFalse(runBlocking { AiBackgroundWork.run(app) })
        val waiting = vm.aiWork.tasks(owner).last()
        assertEquals("retry" to "SERVER_UNAVAILABLE", waiting.state to waiting.code)
        System.setProperty("serviceUrl", serviceUrl)
        // Restoring the address is not enough; retry marks the waiting task for the next run.
        vm.aiWork.retry(waiting)
        assertTrue(runBlocking { AiBackgroundWork.run(app) })
        assertEquals("极限描述趋近。导数是变化率。积分是累积。", runBlocking { vm.fetchAiTaskResult(waiting) }.getString("summary"))

        controller.pause().resume()
        await { vm.aiTaskHistory.size == 3 }
        assertEquals(listOf("command" to "cancelled", "command" to "failed", "resummary" to "result"), vm.aiTaskHistory.map { it.kind to it.status })
        // aiTasks[1] is the refused command: its code, and the service's message in the history
        // details.
        assertEquals("INPUT_REQUIRED" to "缺少 command", vm.aiTasks[1].code to vm.aiTaskHistory[1].details)
    }
}
