/*
 * Tests the schedule arithmetic on a weekly course from the term starting 2025-09-01. Moving or
 * deleting one occurrence splits it off or excludes it. Editing all weeks shifts both the course
 * and its excluded dates. Duplicating takes the next free half-hour slot. Overlapping courses on
 * the same day share lanes in the render layout.
 */
package app.valmeto.mobile

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import java.time.LocalDate

class ScheduleArithmeticTest {
    private val term = LocalDate.of(2025, 9, 1)
    private val week2 = term.plusWeeks(1)
    private val math = Course(id = "math", name = "高数", day = 1, start = 480, end = 580, weeks = setOf(1, 2, 3))
    private val data = AppData(
        courses = listOf(math),
        settings = Settings(termStart = term),
        weeklyRemarks = mapOf(weeklyRemarkKey("math", week2) to "小测"),
    )

    @Test fun movingOneOccurrenceSplitsItOffAndCopiesTheRemark() {
        val wednesday = week2.plusDays(2)
        // Moves only the week-2 occurrence to Wednesday, 2025-09-10, and gives it the times
        // 600–700.
        val result = changeCourse(data, math, math.copy(start = 600, end = 700), week2, wednesday)
        val moved = result.courses.single { it.id != "math" }
        // The original course keeps every field and excludes the week-2 Monday.
        assertEquals(math.copy(excluded = setOf(week2)), result.courses.single { it.id == "math" })
        // The moved copy gets a new id, day 3, the new times and a fixed date.
        assertEquals(math.copy(id = moved.id, day = 3, start = 600, end = 700, date = wednesday), moved)
        assertEquals(listOf(wednesday), moved.dates(term))
        assertEquals(data.weeklyRemarks + (weeklyRemarkKey(moved.id, wednesday) to "小测"), result.weeklyRemarks)
        // Passing null as the change only excludes that occurrence and adds no course.
        assertEquals(listOf(math.copy(excluded = setOf(week2))), changeCourse(data, math, null, week2, week2).courses)
    }

    @Test fun editingAllWeeksMovesTheCourseAndItsExcludedDates() {
        val all = data.copy(settings = data.settings.copy(editAllWeeks = true), courses = listOf(math.copy(excluded = setOf(week2))))
        val result = changeCourse(all, all.courses[0], math.copy(day = 3, excluded = setOf(week2)), week2, week2.plusDays(2))
        // The day moves from 1 to 3, so the excluded Monday moves two days as well, to the
        // Wednesday.
        assertEquals(listOf(math.copy(day = 3, excluded = setOf(week2.plusDays(2)))), result.courses)
        assertEquals(data.weeklyRemarks, result.weeklyRemarks)
    }

    @Test fun duplicateTakesTheNextFreeHalfHour() {
        val busy = Course(id = "busy", day = 1, start = 600, end = 700, weeks = setOf(2))
        val copy = duplicateCourse(data.copy(courses = listOf(math, busy)), math, week2)!!
        assertNotEquals("math", copy.id)
        // busy holds 600–700 on that Monday. The starts 600, 630, 660 and 690 would each overlap
        // it, so the copy starts at 720 and keeps the 100-long length, ending at 820.
        assertEquals(math.copy(id = copy.id, start = 720, end = 820, date = week2), copy)
    }

    @Test fun overlappingCoursesShareLanes() {
        val a = Course(id = "a", start = 480, end = 600, weeks = setOf(1))
        val b = Course(id = "b", start = 540, end = 660, weeks = setOf(1))
        val c = Course(id = "c", start = 600, end = 720, weeks = setOf(1))
        val d = Course(id = "d", day = 2, start = 540, end = 600, weeks = setOf(1))
        // The courses are given out of order. The lanes come back sorted by start time.
        val layout = TimetableRenderLayout(data.copy(courses = listOf(c, d, b, a)), term, editing = true)
        assertEquals(
            listOf("a" to (0 to 2), "b" to (1 to 2), "c" to (0 to 2), "d" to (0 to 1)),
            layout.lanes.map { it.course.id to (it.lane to it.laneCount) },
        )
        assertEquals(listOf(term, term, term, term.plusDays(1)), layout.lanes.map { it.date })
    }
}
