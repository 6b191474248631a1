package app.valmeto.mobile

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Stores [courses] and marks the guide as done, before the app starts. */
internal fun storeCourses(vararg courses: Course) {
    val app = RuntimeEnvironment.getApplication()
    app.getSharedPreferences("valmeto_ui", Context.MODE_PRIVATE).edit().putBoolean("tutorialDone", true).commit()
    CourseStore(app).save(AppData(courses = courses.toList()))
}

internal fun storedCourses() = CourseStore(RuntimeEnvironment.getApplication()).load().courses

@RunWith(RobolectricTestRunner::class)
class CourseOverviewTest {
    // One start per test class: the view-model factory keeps the first test's Application.
    @Test
    fun overviewGroupsCoursesEditsSplitsWeeksAndBatchCreates() {
        storeCourses(
            Course("m1", "高数", 1, 480, 580, 2, teacher = "王老师"),
            Course("m3", "高数", 3, 480, 580, 2, teacher = "王老师"),
            Course("e2", "英语", 2, 600, 700, 5),
        )
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val screen = Screen(activity).apply { settle() }
        screen.click("\u8bfe\u7a0b\u603b\u89c8")
        // One card for the two rows of the same course, with both times.
        assertEquals(1, screen.texts().count { it == "高数" })
        assertTrue(screen.texts().any { it.startsWith("周三  08:00–09:40") })

        // An edit of all weeks saves the changed field.
        screen.click("英语")
        screen.click("周二 10:00–11:40 · 编辑")
        screen.click("确定")
        screen.type("课程名称", "英语听说")
        screen.click("保存")
        assertEquals("英语听说", storedCourses().single { it.id == "e2" }.name)
        assertTrue(screen.texts().contains("英语听说"))

        // Weeks 1-8 of Monday's row split off into a second course, colour kept.
        screen.click("高数")
        screen.click("周一 08:00–09:40 · 编辑")
        assertTrue(screen.texts().contains("修改哪些周次"))
        screen.click("多个周次")
        screen.type("周次，例如 1-5,7-10", "1-8")
        screen.click("确定")
        screen.click("保存")
        val monday = storedCourses().filter { it.name == "高数" && it.day == 1 }
        assertEquals(setOf((1..8).toSet(), (9..16).toSet()), monday.map { it.weeks }.toSet())
        assertEquals(listOf(2, 2), monday.map { it.color })
        assertEquals((9..16).toSet(), monday.single { it.id == "m1" }.weeks)

        // Batch create: an end before the start is refused with the message, then two sessions save.
        screen.click("+")
        screen.type("课程名称", "物理")
        screen.click("添加一堂不同时间的课")
        screen.type("星期，\"0\" 周日", "0", 1)
        screen.type("结束", "07:00", 1)
        screen.click("保存所有课程")
        assertTrue(screen.texts().contains("课程时间或星期无效"))
        assertTrue(storedCourses().none { it.name == "物理" })
        screen.type("结束", "09:40", 1)
        screen.click("保存所有课程")
        assertEquals(listOf(1, 7), storedCourses().filter { it.name == "物理" }.map { it.day })
    }
}
