package app.valmeto.mobile

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Stores [courses] and marks the guide as done, before the app starts. */
internal fun storeCourses(vararg courses: Course) {
    val app = RuntimeEnvironment.getApplication()
    app.getSharedPreferences("valmeto_ui", Context.MODE_PRIVATE).edit().putBoolean("tutorialDone", true).commit()
    CourseStore(app).save(AppData(courses = courses.toList()))
}

internal fun storedCourses() = CourseStore(RuntimeEnvironment.getApplication()).load().courses

/** The compose roots of the activity's window and of each dialog showing. */
private fun Activity.roots(): List<ViewRootForTest> {
    fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    return (listOf(window.decorView) + ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView }).flatMap(::views).filterIsInstance<ViewRootForTest>()
}

/**
 * Robolectric doesn't draw, and a compose root measures on draw: content that appears by
 * subcomposition (lazy items, BoxWithConstraints) needs this after the frames have run.
 */
internal fun Activity.layOut() = repeat(3) {
    roots().forEach { it.measureAndLayoutForTest() }
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
}

/** Types [value] into the [index]th text field labelled [label]. */
internal fun Activity.type(label: String, value: String, index: Int = 0) {
    fun nodes(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::nodes)
    fun labelled(n: SemanticsNode): Boolean = n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == label } == true || n.children.any(::labelled)
    val fields = roots().flatMap { nodes(it.semanticsOwner.unmergedRootSemanticsNode) }.filter { SemanticsActions.SetText in it.config && labelled(it) }
    fields[index].config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
    layOut()
}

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
        fun tap(text: String) { screen.click(text); activity.layOut() }
        tap("\u8bfe\u7a0b\u603b\u89c8")
        // One card for the two rows of the same course, with both times.
        assertEquals(1, screen.texts().count { it == "高数" })
        assertTrue(screen.texts().any { it.startsWith("周三  08:00–09:40") })

        // An edit of all weeks saves the changed field.
        tap("英语")
        tap("周二 10:00–11:40 · 编辑")
        tap("确定")
        activity.type("课程名称", "英语听说")
        tap("保存")
        assertEquals("英语听说", storedCourses().single { it.id == "e2" }.name)
        assertTrue(screen.texts().contains("英语听说"))

        // Weeks 1-8 of Monday's row split off into a second course, colour kept.
        tap("高数")
        tap("周一 08:00–09:40 · 编辑")
        assertTrue(screen.texts().contains("修改哪些周次"))
        tap("多个周次")
        activity.type("周次，例如 1-5,7-10", "1-8")
        tap("确定")
        tap("保存")
        val monday = storedCourses().filter { it.name == "高数" && it.day == 1 }
        assertEquals(setOf((1..8).toSet(), (9..16).toSet()), monday.map { it.weeks }.toSet())
        assertEquals(listOf(2, 2), monday.map { it.color })
        assertEquals((9..16).toSet(), monday.single { it.id == "m1" }.weeks)

        // Batch create: an end before the start is refused with the message, then two sessions save.
        tap("+")
        activity.type("课程名称", "物理")
        tap("添加一堂不同时间的课")
        activity.type("星期，\"0\" 周日", "0", 1)
        activity.type("结束", "07:00", 1)
        tap("保存所有课程")
        assertTrue(screen.texts().contains("课程时间或星期无效"))
        assertTrue(storedCourses().none { it.name == "物理" })
        activity.type("结束", "09:40", 1)
        tap("保存所有课程")
        assertEquals(listOf(1, 7), storedCourses().filter { it.name == "物理" }.map { it.day })
    }
}
