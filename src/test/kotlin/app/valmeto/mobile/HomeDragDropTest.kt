/*
 * Checks edit mode on the home grid. A weekly course is dropped onto another day and time, and a
 * one-off course is deleted. Two undos bring the working data back to the saved data, and two
 * redos apply both changes again. Saving then stores a separate dated occurrence for the moved
 * course and excludes the original Monday from the weekly course.
 */
package app.valmeto.mobile

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class HomeDragDropTest {
    @Test
    fun aDropMovesOneOccurrenceADeleteRemovesUndoRestoresAndSaveStores() {
        val store = CourseStore(RuntimeEnvironment.getApplication())
        val monday = LocalDate.now().monday()
        val math = Course(id = "m", name = "高等数学", day = 1)
        val talk = Course(id = "t", name = "讲座", day = 2, start = 900, end = 960, date = monday.plusDays(1))
        store.save(AppData(courses = listOf(math, talk)))
        val (activity, screen) = startApp()
        screen.click("编辑")
        val model = activity.model
        val grid = views(activity.window.decorView).filterIsInstance<TimetableView>().single()
        // Moves only this week's Monday occurrence to Wednesday at minute 600.
        grid.onDrop(math, monday, monday.plusDays(2), 600, false)
        grid.onDelete(talk, talk.date!!)
        screen.settle()
        screen.click("\u21b6 \u64a4\u9500")
        screen.click("\u21b6 \u64a4\u9500")
        // Both edits are undone, so the working copy equals the stored data again.
        assertEquals(model.savedData, model.data)
        screen.click("\u21b7 \u91cd\u505a")
        screen.click("\u21b7 \u91cd\u505a")
        screen.click("保存")
        // The deleted talk is gone, so the moved occurrence is the one other course.
        val courses = store.load().courses
        val moved = courses.single { it.id != "m" }
        // The moved occurrence ends at 700, keeping its 100-minute length.
        assertEquals(listOf(monday.plusDays(2), 600, 700), listOf(moved.date, moved.start, moved.end))
        assertEquals(setOf(monday), courses.single { it.id == "m" }.excluded)
    }
}
