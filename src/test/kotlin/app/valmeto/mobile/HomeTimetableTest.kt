/*
 * Provides two helpers that other tests share. One flattens a view tree, and the other taps a view
 * with a down and an up event. The test stores two weekly courses and checks that the home grid
 * places each one in its weekday's column for the current week. A tap on a block opens its
 * preview, and a tap near the window's corner closes it.
 */
package app.valmeto.mobile

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.time.LocalDate
import kotlin.math.roundToInt

/** The view and every view below it. */
internal fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

/** A finger down and up at x, y on the view. */
internal fun tap(v: View, x: Float, y: Float) {
    // Both events share this down time, and the up event comes 50 ms later.
    val t = SystemClock.uptimeMillis()
    v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
    v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
}

@RunWith(RobolectricTestRunner::class)
class HomeTimetableTest {
    @Test
    fun twoCoursesStandInTheirDaysColumnsAndATapOpensAndClosesThePreview() {
        CourseStore(RuntimeEnvironment.getApplication()).save(AppData(courses = listOf(
            Course(id = "m", name = "高等数学", day = 1), Course(id = "e", name = "大学英语", day = 3, start = 600, end = 690))))
        val (activity, screen) = startApp()
        val grid = views(activity.window.decorView).filterIsInstance<TimetableView>().single()
        // Each placed entry pairs an occurrence, which holds its course and date, with its drawn
        // rectangle.
        val placed = grid.placed.associate { it.first.course.id to it }
        val monday = LocalDate.now().monday()
        assertEquals(monday, placed.getValue("m").first.date)
        assertEquals(monday.plusDays(2), placed.getValue("e").first.date)
        val m = placed.getValue("m").second
        val e = placed.getValue("e").second
        // Wednesday's column is two columns right of Monday's, and later courses sit lower.
        assertEquals(2, ((e.centerX() - m.centerX()) / m.width()).roundToInt())
        assertTrue(e.top > m.bottom && e.right < grid.width)
        tap(grid, e.centerX(), e.centerY())
        screen.settle()
        assertTrue(screen.texts().contains("轻触空白处收起"))
        assertTrue(screen.texts().any { it.startsWith("${monday.plusDays(2).monthValue}/${monday.plusDays(2).dayOfMonth} 周三") })
        // A tap at (5, 5) on the window lands off the preview, which closes it.
        tap(activity.window.decorView, 5f, 5f)
        screen.settle()
        assertFalse(screen.texts().contains("轻触空白处收起"))
    }
}
