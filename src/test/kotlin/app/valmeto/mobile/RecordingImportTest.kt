/*
 * Imports audio through the document-picker result: two WAV clips and one empty file, all handed
 * back as a single ClipData. It then checks the import message and durations, the files copied
 * into the Recordings library, export to a chosen URI, swipe-to-delete with a confirmation, and
 * playback control through ShadowMediaPlayer. A media-info entry must be registered for a
 * recording's path before play is pressed on it. Opening a recording's detail releases its player.
 */
package app.valmeto.mobile

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Environment
import androidx.compose.ui.geometry.Offset
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WavDurationRetriever::class], qualifiers = "w360dp-h1000dp")
class RecordingImportTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The folder the imports are copied into. Its file count shows the empty file was not kept.
     */
    private val library get() = File(app.getExternalFilesDir(Environment.DIRECTORY_MUSIC), "Recordings")
    /**
     * Writes the bytes to the cache folder and returns a file URI to them, as if the user had
     * picked that file.
     */
    private fun picked(name: String, bytes: ByteArray) = Uri.fromFile(File(app.cacheDir, name).apply { writeBytes(bytes) })

    @Test
    fun importedRecordingsAreListedExportedDeletedAndOpened() {
        val (activity, screen) = startOnRecord()
        assertTrue(screen.texts().contains("还没有录音，开始录制或导入音频"))
        screen.click("导入录音")
        val clip = ClipData.newRawUri("", picked("a.wav", wav(2))).apply {
            addItem(ClipData.Item(picked("b.wav", wav(3))))
            addItem(ClipData.Item(picked("empty.wav", ByteArray(0))))
        }
        // Answers the picker activity the import started with RESULT_OK and the three picked URIs.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().apply { clipData = clip })
        screen.await { screen.texts().any { it.startsWith("已完整导入") } }
        assertTrue(screen.texts().contains("已完整导入 2 份录音，1 份未能导入。可在任务列表中批量添加。"))
        // The newest import comes first: b, the wav(3) clip, is listed before a.
        assertEquals(listOf(3, 2), activity.model.savedData.notes.map { it.durationSeconds })
        assertEquals(listOf("00:03", "00:02"), screen.texts().filter { it.matches(Regex(".* · 00:0[23]")) }.map { it.takeLast(5) })
        assertEquals(2, library.listFiles()!!.size)

        // The newest is exported to a picked place, then deleted after the question.
        val (newest, older) = activity.model.savedData.notes
        val audio = File(newest.audioPath!!)
        screen.click("导出音频")
        val target = File(app.cacheDir, "exported.wav")
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(target)))
        screen.await { screen.texts().contains("\u5f55\u97f3\u5df2\u5bfc\u51fa\u5230\u6240\u9009\u4f4d\u7f6e") }
        assertArrayEquals(audio.readBytes(), target.readBytes())
        // A 300 px swipe to the left on the 3-second row reveals its delete action.
        activity.centerOf(screen, "· 00:03").let { activity.touch(it, it - Offset(300f, 0f)) }
        screen.click("删除")
        assertTrue(screen.texts().contains("删除这份录音？"))
        // The second press confirms the deletion asked about in the dialog.
        screen.click("删除")
        assertEquals(listOf(older.id), activity.model.savedData.notes.map { it.id })
        assertFalse(audio.exists())

        // Its play control plays it and stops it again; leaving the screen releases a playing one.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(older.audioPath!!), ShadowMediaPlayer.MediaInfo(60_000, 0))
        val players = mutableListOf<ShadowMediaPlayer>()
        // Collects every player created, so each play press can be checked on the player it made.
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
        screen.click("播放")
        assertEquals(ShadowMediaPlayer.State.STARTED, players.single().state)
        screen.click("停止播放")
        // Stopping moves that player to END, and the next play press creates a new one.
        assertEquals(ShadowMediaPlayer.State.END, players.single().state)
        screen.click("播放")
        assertEquals(ShadowMediaPlayer.State.STARTED, players.last().state)

        screen.click(older.title)
        assertEquals(older.id, activity.model.detailNoteId)
        assertTrue(screen.texts().contains("思维导图"))
        assertEquals(ShadowMediaPlayer.State.END, players.last().state)
    }
}
