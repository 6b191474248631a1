/*
 * Tests recording folders. One test goes through the UI: it records twice, drags one recording
 * onto the other to make a folder, then renames the folder, moves the recordings out and back, and
 * deletes the folder. Two restarts in between check what RecordingFolderStore keeps. A second test
 * checks the pure RecordingFolderState operations on their own. The Choreographer is paused with a
 * 16 ms frame delay only during the drag, and both are put back afterwards.
 */
package app.valmeto.mobile

import android.Manifest
import androidx.compose.ui.geometry.Offset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1000dp")
class RecordingFolderTest {
    @Test
    fun microphoneRecordingsDroppedOnEachOtherMakeAFolderThatIsRenamedMovedAndDissolvedAcrossRestarts() {
        // During the drag, frames come every 16 ms of the looper's clock, so its per-frame loop lets the looper idle.
        val frameDelay = ShadowChoreographer.getFrameDelay()
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        val (activity, screen) = startOnRecord()
        // The permission must be granted before the record button is pressed.
        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        repeat(2) {
            screen.click("开始录音")
            assertTrue(screen.texts().contains("停止录音"))
            screen.click("停止录音")
        }
        val ids = activity.model.savedData.notes.map { it.id }
        assertEquals(2, ids.size)
        // Each recording has a stored audio path ending in .m4a.
        assertTrue(activity.model.savedData.notes.all { it.audioPath!!.endsWith(".m4a") })
        // Held, carried onto the other recording, held there until it may merge, then let go.
        activity.touch(activity.centerOf(screen, "· 00:00", 1), activity.centerOf(screen, "· 00:00", 0), hold = 700)
        ShadowChoreographer.setPaused(false)
        ShadowChoreographer.setFrameDelay(frameDelay)
        assertTrue(screen.texts().contains("2 份录音 · 左滑查看更多"))
        val folder = RecordingFolderStore(activity).load().folders.single()
        // Both recording ids are assigned to the single folder.
        assertEquals(ids.associateWith { folder.id }, RecordingFolderStore(activity).load().assignments)

        val (again, reopened) = startOnRecord()
        reopened.click("重命名文件夹")
        reopened.type("名称", "复习")
        reopened.click("保存")
        // Both recordings are moved to uncategorised. The folder stays, renamed and empty, as the
        // next assertion shows.
        repeat(2) { reopened.click("移动到文件夹"); reopened.click("未分类") }
        assertEquals(RecordingFolderState(listOf(folder.copy(title = "复习"))), RecordingFolderStore(again).load())
        reopened.click("移动到文件夹")
        reopened.click("复习")
        assertTrue(reopened.texts().contains("1 份录音 · 左滑查看更多"))
        // Swiped to the left, the folder offers its removal; its recordings stay.
        again.centerOf(reopened, "复习").let { again.touch(it, it - Offset(300f, 0f)) }
        reopened.click("确定")
        assertTrue(reopened.texts().contains("录音、原始音频和总结不会删除，全部移回“未分类”。"))
        reopened.click("删除文件夹并保留录音")

        val (last, third) = startOnRecord()
        // After the third start the folder state is empty, and both recordings are still listed.
        assertEquals(RecordingFolderState(), RecordingFolderStore(last).load())
        assertEquals(2, third.texts().count { it.endsWith("· 00:00") })
    }

    @Test
    fun folderRules() {
        val grouped = RecordingFolderState().group("a", "b")
        val id = grouped.folders.single().id
        assertEquals(mapOf("a" to id, "b" to id), grouped.assignments)
        // Grouping a note with itself fails.
        assertTrue(runCatching { grouped.group("c", "c") }.isFailure)
        // Moving a note into an unknown folder id fails.
        assertTrue(runCatching { grouped.move("c", "missing") }.isFailure)
        assertEquals(mapOf("a" to id, "b" to id, "c" to id), grouped.move("c", id).assignments)
        // Put after c at the top level: out of the folder, the saved order kept, newly seen notes appended.
        val inserted = grouped.copy(order = listOf("c", "a")).insert("b", null, "c", true, listOf("a", "b", "c"))
        // Applied to grouped, where c was never moved into the folder, so only b leaves it and a
        // stays.
        assertEquals(listOf("c", "b", "a"), inserted.order)
        assertEquals(mapOf("a" to id), inserted.assignments)
        // Dissolving the folder removes it and every assignment to it, and leaves the order
        // unchanged.
        assertEquals(RecordingFolderState(order = listOf("x")), grouped.copy(order = listOf("x")).dissolve(id))
    }
}
