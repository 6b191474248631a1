/*
 * Opens MainActivity with a courseId extra and checks that the course editor follows each launch.
 * A new intent that arrives while the editor is open switches the editor to that course and date.
 * The test then checks that a blank name is refused without writing anything and that a delete
 * only happens after it is confirmed.
 */
package app.valmeto.mobile

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class CourseEditorTest {
    @Test
    fun eachCourseIdLaunchOpensTheEditorOnItsCourseWhichRefusesAnEmptyNameAndDeletesAfterConfirming() {
        // A single session with no weeks and a fixed date, so its launch also carries that date.
        val talk = Course("talk", "讲座", 3, 840, 900, weeks = emptySet(), date = LocalDate.of(2025, 9, 10))
        val lab = Course("lab", "实验", 1)
        storeCourses(lab, talk)
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent(intent).putExtra("courseId", "lab")).setup()
        val activity = controller.get()
        val screen = Screen(activity).apply { settle() }
        // Monday is ticked: the editor shows lab, whose day is 1.
        assertTrue("✓ 周一" in screen.texts())
        // A second launch, while the editor is open, shows its own course.
        controller.newIntent(intent.putExtra("courseId", "talk").putExtra("date", "2025-09-10"))
        screen.settle()
        assertTrue("✓ 周三" in screen.texts())
        // The editor now holds talk on the date passed with the intent.
        assertEquals("talk" to LocalDate.of(2025, 9, 10), activity.model.editorCourse)
        screen.type("课程名称", " ")
        screen.click("保存")
        assertTrue(screen.texts().contains("课程名称或字段长度无效"))
        // The refused save leaves both stored courses unchanged.
        assertEquals(listOf(lab, talk), storedCourses())
        screen.click("删除课程")
        // The first click only asks for confirmation; nothing is removed until 删除 is clicked.
        assertTrue(screen.texts().contains("删除这节课？"))
        screen.click("删除")
        assertEquals(listOf(lab), storedCourses())
    }
}
