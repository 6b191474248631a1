/*
 * Drives the deadline editor through the real app. An impossible date and then a 25:00 time are
 * refused with nothing saved. A blank time saves the deadline with no due minute. The deadline's
 * mark on the home grid then opens it for editing, and moving it to Wednesday 18:30 moves the mark
 * to Wednesday's column.
 */
package app.valmeto.mobile

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class DeadlineEditorTest {
    @Test
    fun aDeadlineFromHomesChooserIsRefusedWhenInvalidThenSavedAndMovedThroughItsMarkOnTheGrid() {
        val (activity, screen) = startApp()
        val model = activity.model
        // Monday of the current week, the first column of the home grid.
        val monday = LocalDate.now().monday()
        /** Taps the deadline mark above the day's column of the home grid. */
        fun tapMark(day: Int) {
            val grid = views(activity.window.decorView).filterIsInstance<TimetableView>().single()
            val d = grid.resources.displayMetrics.density
            // Column width is the grid width minus the 36dp time column, shared among the days
            // shown. For example, 386dp wide with 7 days gives 50dp per column.
            val width = (grid.width - 36 * d) / TimetableRenderLayout(model.data, monday, false).dayCount
            // Taps the column's center 49dp from the top. With 50dp columns, day 2 is at 36 + 50 ×
            // 2.5 = 161dp.
            tap(grid, 36 * d + width * (day + 0.5f), 49 * d)
            screen.settle()
        }
        screen.click("\u65b0\u5efa")
        screen.click("新建截止日")
        screen.type("截止日名称", "论文")
        screen.type("截止日期", "2030-02-30")
        screen.click("保存截止日")
        assertTrue(screen.texts().contains("请选择有效日期"))
        // A date that parses still goes through the deadline's own rules: 25:00 is no time of day.
        screen.type("截止日期", "$monday")
        screen.type("截止时间 · 选填", "25:00")
        screen.click("保存截止日")
        assertTrue(screen.texts().contains("截止日字段无效"))
        assertTrue(model.savedData.deadlines.isEmpty())
        screen.type("截止时间 · 选填", "")
        screen.click("保存截止日")
        // A cleared time field saves the deadline with a null dueMinute.
        assertEquals(listOf<Any?>("论文", monday, null), model.savedData.deadlines.single().let { listOf(it.title, it.dueDate, it.dueMinute) })

        // Its mark on Monday opens it; moved to Wednesday 18:30, the mark stands in Wednesday's column.
        tapMark(0)
        assertTrue(screen.texts().contains("编辑截止日"))
        screen.type("截止日期", "${monday.plusDays(2)}")
        screen.type("截止时间 · 选填", "18:30")
        screen.click("保存截止日")
        val saved = model.savedData.deadlines.single()
        // 18:30 is stored as minutes since midnight: 18 × 60 + 30 = 1110.
        assertEquals(listOf<Any?>(monday.plusDays(2), 1110), listOf(saved.dueDate, saved.dueMinute))
        tapMark(0)
        // After the move, Monday's column no longer has a mark that opens the editor.
        assertFalse(screen.texts().contains("编辑截止日"))
        tapMark(2)
        assertTrue(screen.texts().contains("编辑截止日"))
    }
}
