package app.valmeto.mobile

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class DeadlineEditorTest {
    @Test
    fun aNewDeadlineIsSavedWithItsDateAndTimeAfterInvalidOnesAreRefused() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val model = activity.model
        val screen = Screen(activity).apply { settle() }
        screen.click("跳过")
        screen.click("新建截止日")
        screen.type("截止日名称", "论文")
        screen.type("截止日期", "2030-02-30")
        screen.click("保存截止日")
        assertTrue(screen.texts().contains("请选择有效日期"))
        // A date that parses still goes through the deadline's own rules: 25:00 is no time of day.
        screen.type("截止日期", "2030-03-01")
        screen.type("截止时间 · 选填", "25:00")
        screen.click("保存截止日")
        assertTrue(screen.texts().contains("截止日字段无效"))
        assertTrue(model.savedData.deadlines.isEmpty())
        screen.type("截止时间 · 选填", "18:30")
        screen.click("保存截止日")
        val saved = model.savedData.deadlines.single()
        assertEquals(listOf<Any?>("论文", LocalDate.of(2030, 3, 1), 1110), listOf(saved.title, saved.dueDate, saved.dueMinute))
        assertFalse(screen.texts().contains("保存截止日"))
    }
}
