package app.valmeto.mobile

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun firstStartShowsTheGuideThenEachDockEntryOpensItsRoute() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val screen = Screen(activity).apply { settle() }
        assertTrue(screen.texts().contains("按你的节奏"))
        screen.click("跳过")
        assertFalse(activity.model.tutorialPending)
        for (entry in listOf("识别", "录音", "笔记", "设置", "课表")) {
            screen.click(entry)
            // The dock's label and the route's heading.
            assertEquals(entry, 2, screen.texts().count { it == entry })
        }
    }
}
