package app.valmeto.mobile

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class TodosScreenTest {
    @Test
    fun todosAreAddedCheckedCompletedBelowOpenOnesAndDeleted() {
        val (activity, screen) = startApp()
        val model = activity.model
        screen.click("\u5f85\u529e")
        assertTrue(screen.texts().contains("添加待办或截止日"))

        screen.click("添加")
        screen.click("截止日")
        screen.type("标题", "论文")
        screen.type("截止日期 YYYY-MM-DD（选填）", "2030-03-01")
        screen.click("保存")
        // An empty title is refused with the message; the dialog stays open and keeps the input.
        screen.click("添加")
        screen.click("待办")
        screen.type("详情（选填）", "读第三章")
        screen.click("保存")
        assertTrue(screen.texts().containsAll(listOf("待办 ID 或标题无效", "添加待办")))
        // The refused save stores nothing.
        assertTrue(model.savedData.todos.isEmpty())
        // The deadline saved first is already listed, with its date shown as an all-day due.
        assertTrue(screen.texts().containsAll(listOf("论文", "截止 2030-03-01 全天")))
        // Title and date are added to the details kept from the refused attempt, so this save
        // succeeds and closes the dialog.
        screen.type("标题", "作业")
        screen.type("截止日期 YYYY-MM-DD（选填）", "2030-01-02")
        screen.click("保存")
        assertFalse(screen.texts().contains("添加待办"))
        screen.click("添加")
        screen.type("标题", "复习")
        screen.click("保存")
        val homework = model.savedData.todos.single { it.title == "作业" }
        assertEquals(listOf("读第三章", "2030-01-02", null), listOf(homework.details, homework.dueDate, homework.sourceNoteID))
        assertEquals(LocalDate.of(2030, 3, 1), model.savedData.deadlines.single { it.title == "论文" }.dueDate)
        assertTrue(screen.texts().containsAll(listOf("作业", "复习", "论文", "2030-01-02", "未设置截止日期")))
        // Open todos come first, by due date: the dated one, then the undated one.
        assertTrue(screen.node("作业").boundsInRoot.top < screen.node("复习").boundsInRoot.top)

        // Completing stores it and moves it below the open ones.
        screen.node("作业").parent!!.children.first { SemanticsProperties.ToggleableState in it.config }
            .config[SemanticsActions.OnClick].action!!.invoke()
        screen.settle()
        assertTrue(model.savedData.todos.single { it.title == "作业" }.completed)
        // Once completed, the dated 作业 moves from above 复习 to below it.
        assertTrue(screen.node("作业").boundsInRoot.top > screen.node("复习").boundsInRoot.top)

        // Deleting collapses the row, then removes the todo from storage.
        screen.node("复习").parent!!.children.first { SemanticsActions.OnClick in it.config && SemanticsProperties.ToggleableState !in it.config }
            .config[SemanticsActions.OnClick].action!!.invoke()
        screen.settle()
        // The delete control was found as the clickable sibling without a toggle state, so the
        // checkbox is never hit; only 作业 remains.
        assertEquals(listOf("作业"), model.savedData.todos.map { it.title })
        assertFalse(screen.texts().contains("复习"))
    }
}
