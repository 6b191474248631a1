package app.valmeto.mobile

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    // One start per test class: the view-model factory keeps the first test's Application.
    @Test
    fun aStartFromARecordingNotificationShowsTheGuideThenEachDockEntryOpensItsRoute() {
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
            .putExtra(MainActivity.EXTRA_OPEN_RECORDING, true)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val screen = Screen(activity).apply { settle() }
        assertTrue(screen.texts().contains("按你的节奏"))
        // The dock's label and the route's heading.
        assertEquals(2, screen.texts().count { it == "录音" })
        screen.click("跳过")
        assertFalse(activity.model.tutorialPending)
        for (entry in listOf("识别", "笔记", "设置", "课表", "录音")) {
            screen.click(entry)
            assertEquals(entry, 2, screen.texts().count { it == entry })
        }
        // An unsaved edit asks before the route changes; discarding goes on with the stored data.
        val model = activity.model
        model.data = model.data.copy(courses = listOf(Course(id = "c1")))
        screen.click("设置")
        assertTrue(screen.texts().contains("离开编辑模式？"))
        assertEquals(2, screen.texts().count { it == "录音" })
        screen.click("放弃改动")
        assertEquals(2, screen.texts().count { it == "设置" })
        assertEquals(model.savedData, model.data)
    }
}
