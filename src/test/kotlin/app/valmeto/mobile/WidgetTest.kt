/*
 * Tests the home-screen widgets against saved courses. courseAt builds a single-date course
 * starting at a given time. The test places three widget kinds through Robolectric's
 * AppWidgetManager shadow and gives the wide and strip widgets size options. It then saves courses
 * before, during and after the current time, reading each widget's TextViews in view order after
 * every save to check that the widgets follow model.save.
 */
package app.valmeto.mobile

import android.appwidget.AppWidgetManager
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.time.LocalDateTime

/** A course of [minutes] from [from], on that date. */
fun courseAt(name: String, from: LocalDateTime, minutes: Int = 60): Course {
    // Minutes since midnight; the end is capped at 1440 so a course never runs past its day, for
    // example 23:30 with 60 minutes gives start 1410 and end 1440.
    val start = from.hour * 60 + from.minute
    // day is the ISO day of week, 1 for Monday to 7 for Sunday.
    return Course(name = name, day = from.dayOfWeek.value, date = from.toLocalDate(), start = start,
        end = minOf(start + minutes, 1440), address = "A", room = "101")
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WidgetTest {
    /**
     * Collects texts depth-first in child order, so the indices in the assertions follow the
     * layout's view order; other views add nothing.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun placedWidgetsShowTheNextOrCurrentClassAndFollowEachSave() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val manager = AppWidgetManager.getInstance(activity)
        val widgets = shadowOf(manager)
        val small = widgets.createWidget(SmallWidget::class.java, R.layout.widget_course)
        val wide = widgets.createWidget(WideWidget::class.java, R.layout.widget_wide)
        // Size options are in dp, as AppWidgetManager defines them; with these the wide widget is
        // expected to list the following class as well.
        manager.updateAppWidgetOptions(wide, Bundle().apply {
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 300)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 150)
        })
        val strip = widgets.createWidget(StripWidget::class.java, R.layout.widget_strip)
        manager.updateAppWidgetOptions(strip, Bundle().apply {
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 110)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 40)
        })
        fun shown(id: Int) = texts(widgets.getViewFor(id))
        // With no courses saved, the small widget shows the empty message.
        assertTrue(shown(small).contains("未来 24 小时没有课程，休息一下吧～"))

        val model = activity.model
        fun save(vararg courses: Course) = model.save(model.savedData.copy(courses = courses.toList()))
        // Times are set relative to the real clock, so each case is placed around now rather than
        // at a fixed time.
        val now = LocalDateTime.now()
        // Before: the next class, and on the wide widget the one after it.
        save(courseAt("高数", now.plusMinutes(30)), courseAt("英语", now.plusHours(3)))
        val before = shown(small)
        assertEquals("下一节", before[0])
        assertEquals("高数", before[1])
        // Start and end as HH:MM joined by an en dash.
        assertTrue(before[2].matches(Regex("\\d\\d:\\d\\d–\\d\\d:\\d\\d")))
        // Address and room joined by a space, from courseAt's fixed A and 101.
        assertEquals("A 101", before[3])
        // The fifth text names the class after the next one.
        assertEquals("下一节 · 英语", before[4])
        assertTrue(shown(wide).containsAll(listOf("高数", "英语")))
        // On the smallest strip the course name has its width and its line's height.
        val view = widgets.getViewFor(strip)
        // Converts dp to exact pixels with the display density, truncating; at density 1.5, 110dp
        // becomes 165px.
        fun exactly(dp: Int) = View.MeasureSpec.makeMeasureSpec((dp * activity.resources.displayMetrics.density).toInt(), View.MeasureSpec.EXACTLY)
        view.measure(exactly(110), exactly(40))
        // Layout sets the TextView's width and height, which the check below reads.
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        val title = view.findViewById<TextView>(R.id.widget_title)!!
        assertTrue(title.width >= title.paint.measureText("高数") && title.height >= title.lineHeight)
        // During: still the class, until it ends.
        save(courseAt("物理", maxOf(now.minusMinutes(10), now.toLocalDate().atStartOfDay())))
        assertEquals(listOf("正在上课", "物理"), shown(small).take(2))
        assertTrue(shown(wide).contains("物理"))
        // After: nothing left in the next 24 hours.
        save(courseAt("化学", now.minusMinutes(70)))
        assertTrue(shown(small).contains("未来 24 小时没有课程，休息一下吧～"))
        assertTrue(shown(wide).contains("未来 24 小时没有课程，休息一下吧～"))
    }
}
