/*
 * Checks two ways an upload is refused: a recording longer than the account's quota is never
 * queued, and a file changed after queuing fails the service's digest check. Both end with no
 * pending audio and, in the second case, an empty transcript.
 */
package app.valmeto.mobile

import java.io.File
import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AudioRefusalTest {
    @Test
    fun aRecordingLongerThanTheQuotaStaysLocalAndAChangedFileIsRefusedByItsDigest() {
        // A default account has no audio seconds left.
        val (activity, screen) = recordingOnRecordScreen("ann@example.com", 300_000)
        screen.click("转写并总结")
        screen.await { "时长余额不足" in texts() }
        screen.click("知道了")
        assertTrue(BackgroundTaskResults.allPendingAudio(activity).isEmpty())

        // recordingOnRecordScreen named this email as a developer, so it has no audio limit.
        signIn("dev@example.com")
        screen.click("转写并总结")
        // After it is queued the file changes: the same size, other bytes.
        screen.runService { File(activity.model.savedData.notes.single().audioPath!!).writeBytes(Random(8).nextBytes(300_000)) }
        screen.await { "转写总结未完成：录音内容校验失败，请重新上传" in texts() }
        assertEquals("", activity.model.savedData.notes.single().transcript)
        assertTrue(BackgroundTaskResults.allPendingAudio(activity).isEmpty())
    }
}
