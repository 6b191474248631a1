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
    fun aStartFromARecordingNotificationRunsTheGuideThenEachDockEntryOpensItsRoute() {
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
            .putExtra(MainActivity.EXTRA_OPEN_RECORDING, true)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val screen = Screen(activity).apply { settle() }
        assertTrue(screen.texts().contains("按你的节奏"))
        // The dock's label and the route's heading.
        assertEquals(2, screen.texts().count { it == "录音" })
        // The guide keeps the appearance chosen in it, then asks about the cloud once.
        screen.click("下一步")
        screen.click("深色")
        screen.click("开始使用")
        assertFalse(activity.model.tutorialPending)
        assertEquals("dark", activity.model.savedData.settings.themeMode)
        assertTrue(screen.texts().contains("把课表安全留在云端？"))
        screen.click("暂时不用")
        for (entry in listOf("识别", "笔记", "设置", "课表", "录音")) {
            screen.click(entry)
            // Home shows the week timetable, not a heading.
            assertEquals(entry, if (entry == "课表") 1 else 2, screen.texts().count { it == entry })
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
