/*
 * Checks CourseCatalog.editWeeks, which applies an edit to some weeks of a weekly course, and
 * reconcileColors, which keeps one color per course across rows. An edit of some of the weeks
 * splits them off into a new row with the supplied id, placed right after the original, which
 * keeps the rest. An edit that selects every week rewrites the original row and leaves the new id
 * unused.
 */
package im.valmeto.shared

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class CourseCatalogTest {
    /**
     * Weeks 1 to 4 on Monday, with one Monday, 2024-09-09, excluded.
     */
    private val orig = course(id = "c1", day = 1, weeks = listOf(1, 2, 3, 4), excluded = listOf("2024-09-09"))
    private val other = course(id = "o", day = 2, name = "英语", color = 2)
    private val courses = listOf(orig, other)

    @Test fun editWeeksSplitsSelectedWeeksOff() {
        val moved = orig.copy(day = 3, room = "202", color = 5)
        // The selected weeks are sorted, and the new row gets the excluded date moved by the same
        // two days, 09-09 to 09-11. The room and day also change here, and the remaining weeks
        // keep their old color.
        assertEquals(
            listOf(orig.copy(weeks = listOf(1, 2)), moved.copy(id = "c2", weeks = listOf(3, 4), excluded = listOf("2024-09-11")), other),
            CourseCatalog.editWeeks(courses, "c1", moved, listOf(4, 3), "c2"),
        )
        // same course identity: the recolor reaches the remaining weeks too
        val retimed = orig.copy(start = 600, end = 690, color = 5)
        assertEquals(
            listOf(orig.copy(weeks = listOf(1, 2), color = 5), retimed.copy(id = "c2", weeks = listOf(3, 4)), other),
            CourseCatalog.editWeeks(courses, "c1", retimed, listOf(3, 4), "c2"),
        )
    }

    @Test fun editWeeksWithEveryWeekMovesWholeCourse() {
        val edited = orig.copy(day = 2, name = "数学B", color = 7)
        // Selecting all four weeks, in any order, edits the row in place under c1; the excluded
        // Monday becomes the Tuesday of the new day.
        assertEquals(listOf(edited.copy(excluded = listOf("2024-09-10")), other), CourseCatalog.editWeeks(courses, "c1", edited, listOf(4, 3, 2, 1), "c2"))
    }

    @Test fun editWeeksErrors() {
        // An unknown id fails with IllegalStateException, unlike the bad cases below.
        assertThrows(IllegalStateException::class.java) { CourseCatalog.editWeeks(courses, "gone", orig, listOf(1), "c2") }
        // Refused: an original with a fixed date, a week it doesn't have, no weeks, a new id
        // already taken, and an end of 400.
        bad { CourseCatalog.editWeeks(listOf(orig.copy(date = "2024-09-02"), other), "c1", orig, listOf(1), "c2") }
        bad { CourseCatalog.editWeeks(courses, "c1", orig, listOf(5), "c2") }
        bad { CourseCatalog.editWeeks(courses, "c1", orig, emptyList(), "c2") }
        bad { CourseCatalog.editWeeks(courses, "c1", orig, listOf(1), "o") }
        bad { CourseCatalog.editWeeks(courses, "c1", orig.copy(end = 400), listOf(1), "c2") }
    }

    @Test fun reconcileColors() {
        val p1 = course(id = "a", color = 1); val p2 = course(id = "b", color = 2)
        val incoming = listOf(p1, p2, course(id = "n", color = 7), course(id = "m", name = "物理", color = 3), course(id = "k", name = "物理", color = 4))
        // Rows with the default name all take a's color 1, and both 物理 rows take 3, the first of
        // them.
        assertEquals(listOf(1, 1, 1, 3, 3), CourseCatalog.reconcileColors(listOf(p1, p2), incoming).map { it.color })
        // an explicit recolor of a previous row wins for the whole course, the last one if several
        assertEquals(listOf(6, 6, 6), CourseCatalog.reconcileColors(listOf(p1, p2), listOf(p1, p2.copy(color = 6), course(id = "n", color = 7))).map { it.color })
        // When both previous rows are recolored, the last recolor, 6, wins.
        assertEquals(listOf(6, 6), CourseCatalog.reconcileColors(listOf(p1, p2), listOf(p1.copy(color = 8), p2.copy(color = 6))).map { it.color })
    }
}
