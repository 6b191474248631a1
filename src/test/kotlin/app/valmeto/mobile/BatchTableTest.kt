/*
 * Edits courses in the table editor through semantics actions and checks what CourseStore holds
 * after saving. Three courses are stored; one name, one day and one start are changed; a row is
 * added; the third row is selected and deleted. Saving then keeps the two valid courses and
 * reports the added row as invalid, at row 3.
 */
package app.valmeto.mobile

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class BatchTableTest {
    @Test
    fun editedRowsAreSavedAndAnInvalidTimeIsReported() {
        val store = CourseStore(RuntimeEnvironment.getApplication())
        store.save(AppData(courses = listOf(Course(id = "a", name = "高等数学", day = 1, end = 570),
            Course(id = "b", name = "大学英语", day = 3, start = 600, end = 690), Course(id = "c", name = "体育", day = 5, start = 840, end = 930))))
        val (activity, screen) = startApp()
        screen.click("\u8868\u683c\u7f16\u8f91")
        fun type(old: String, new: String) {
            // The field is found by its current text, so each old value must be the only field
            // showing it.
            screen.all().first { it.config.getOrNull(SemanticsProperties.EditableText)?.text == old }.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(new))
            screen.settle()
        }
        fun wheel(time: String, index: Int) {
            screen.click(time)
            // The last node that can scroll to an index is taken as the open time wheel, and the
            // index goes to it directly.
            screen.all().last { SemanticsActions.ScrollToIndex in it.config }.config[SemanticsActions.ScrollToIndex].action!!.invoke(index)
            screen.settle()
            screen.click("完成")
        }
        type("高等数学", "线性代数")
        // b's day, 3, becomes 4.
        type("3", "4")
        // Moving b's start from 10:00 to index 108 saves 540 minutes, that is 09:00, or 5 minutes
        // for each index step.
        wheel("10:00", 108)
        screen.click("＋ 添加一行")
        wheel("09:40", 84)
        screen.all().filter { SemanticsProperties.ToggleableState in it.config }[2].config[SemanticsActions.OnClick].action!!.invoke()
        screen.settle()
        // c, the third row, is missing from the result, so the selected row was deleted.
        screen.click("删除所选")
        screen.click("保存")
        assertEquals(listOf(listOf("a", "线性代数", 1, 480), listOf("b", "大学英语", 4, 540)),
            store.load().courses.map { listOf(it.id, it.name, it.day, it.start) })
        // After the delete the added row is row 3; it is reported as invalid and is not saved.
        assertTrue(screen.texts().any { it.startsWith("存在无效行") && it.endsWith("（3）") })
    }
}
