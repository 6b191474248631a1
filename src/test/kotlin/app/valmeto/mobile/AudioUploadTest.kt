package app.valmeto.mobile

import android.app.job.JobScheduler
import app.valmeto.stubs.ServiceStandIn
import java.io.File
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

internal fun signIn(email: String) = runBlocking {
    CloudAccountClient(RuntimeEnvironment.getApplication()).run { register(email, "secret123", captcha().id, ServiceStandIn.lastCaptcha()) }
}

/**
 * A fresh stand-in with email signed in (dev@example.com is a developer, without an audio limit),
 * then the record screen as a user opens it, with one 90 s recording of size bytes. Jobs can't be
 * scheduled, so AudioTransferScheduler falls back to the foreground service.
 */
internal fun recordingOnRecordScreen(email: String, size: Int): Pair<MainActivity, Screen> {
    val app = RuntimeEnvironment.getApplication()
    System.setProperty("developers", "dev@example.com")
    ServiceStandIn.start(0)
    System.setProperty("serviceUrl", ServiceStandIn.url())
    signIn(email)
    shadowOf(app.getSystemService(JobScheduler::class.java)).failOnJob(8620)
    val (activity, screen) = startOnRecord()
    activity.model.captureLocalRecording(File(app.filesDir, "lecture.m4a").apply { writeBytes(Random(7).nextBytes(size)) }, 90)
    screen.settle()
    return activity to screen
}

/** Once the app asks for the foreground service, runs before, then the service as the system would. */
internal fun Screen.runService(before: () -> Unit = {}) {
    val app = RuntimeEnvironment.getApplication()
    await { shadowOf(app).peekNextStartedService() != null }
    before()
    Robolectric.buildService(BackgroundTaskService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
}

@RunWith(RobolectricTestRunner::class)
class AudioUploadTest {
    @Test
    fun aRecordingUploadsInChunksPausesResumesFromTheAcknowledgedOffsetAndItsNoteGetsTheTranscript() {
        val (activity, screen) = recordingOnRecordScreen("dev@example.com", 1_500_000)
        screen.click("转写并总结")
        screen.runService()
        val id = BackgroundTaskResults.allPendingAudio(activity).single().requestId
        screen.await { ServiceStandIn.audioChunks(id).isNotEmpty() }
        screen.click("暂停上传")
        Thread.sleep(300)
        screen.settle()
        assertTrue(screen.texts().contains("已暂停，原录音和上传进度已保留"))
        assertTrue(ServiceStandIn.audioChunks(id).size < 6)

        screen.click("继续上传")
        screen.runService()
        screen.await { "已完成转写" in texts() }
        // Six chunks of 256 KiB, each sent once: the upload went on where the service had acknowledged.
        assertEquals((0L until 6L).map { it * 256 * 1024 }, ServiceStandIn.audioChunks(id))
        val note = activity.model.savedData.notes.single()
        assertTrue(note.transcript.contains(sha256(File(note.audioPath!!))))
        assertEquals("本段录音长 1:30，共 1465 KB。", note.summary)
        assertTrue(BackgroundTaskResults.allPendingAudio(activity).isEmpty())
    }
}
