/*
 * Covers ScheduleRules: parsing and formatting of weeks and times, course and deadline validation,
 * and calendar helpers, using course() and bad for rejected input.
 */
package im.valmeto.shared

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ScheduleRulesTest {
    @Test fun weeksParseAndFormat() {
        // Full-width commas and spaces are accepted, ranges are expanded, and the result is sorted
        // and distinct.
        assertEquals(listOf(1, 2, 3, 5, 7), ScheduleRules.weeks("1-3，5, 7-7"))
        assertEquals((1..5).toList(), ScheduleRules.weeks("3-5,1-4"))
        // Refused: blank, week 0, reversed or three-part ranges, non-numbers, week 31, and empty
        // items.
        listOf("", " ", "0-3", "5-3", "1-2-3", "a", "31", "1,,2").forEach { bad { ScheduleRules.weeks(it) } }
        // Sorts, drops duplicates and collapses runs, so 1,2,3 becomes 1-3, 5 stays alone and 9,10
        // becomes 9-10.
        assertEquals("1-3,5,9-10", ScheduleRules.weekRanges(listOf(10, 5, 1, 2, 3, 3, 9)))
        assertEquals("", ScheduleRules.weekRanges(emptyList()))
    }

    @Test fun minuteAndTime() {
        // A full-width colon is accepted, and 24:00 maps to 1440, the end of the day.
        assertEquals(listOf(485, 1440, 0), listOf("8：05", "24:00", "0:00").map(ScheduleRules::minute))
        listOf("24:01", "7", "12:60", "a:00", "1:2:3").forEach { bad { ScheduleRules.minute(it) } }
        assertEquals("08:05", ScheduleRules.time(485))
        assertEquals("24:00", ScheduleRules.time(1440))
    }

    @Test fun validateCourseRejects() {
        // A course spanning the whole day, 0 to 1440, is valid.
        ScheduleRules.validateCourse(course(start = 0, end = 1440))
        // Refused in turn: blank id, empty name, 81-character room, day 8, zero length, color 12,
        // no weeks, week 31, an unpadded excluded date, and an impossible date.
        listOf(
            course(id = " "), course(name = ""), course(room = "x".repeat(81)), course(day = 8), course(start = 600, end = 600),
            course(color = 12), course(weeks = emptyList()), course(weeks = listOf(31)), course(excluded = listOf("2024-9-1")),
            course(weeks = emptyList(), date = "2024-02-30"),
        ).forEach { bad { ScheduleRules.validateCourse(it) } }
    }

    @Test fun validateDeadlineRejects() {
        val d = DeadlineRecord("d", "t", "2024-10-01", 0, "c", "", 11, true)
        ScheduleRules.validateDeadline(d)
        // The due minute stops at 1439, unlike a course end; details over 500 characters, color 12
        // and a non-date are also refused, while color 11 passed above.
        listOf(d.copy(dueMinute = 1440), d.copy(details = "x".repeat(501)), d.copy(color = 12), d.copy(dueDate = "x"))
            .forEach { bad { ScheduleRules.validateDeadline(it) } }
    }

    @Test fun calendarHelpers() {
        val term = "2024-09-04" // a Wednesday
        assertEquals("2024-09-02", ScheduleRules.monday(term))
        // Weeks count from the Monday of the term start's week: the Sunday before is week 0, and
        // Sunday 2024-09-08 is still week 1.
        assertEquals(listOf(0, 1, 1, 2), listOf("2024-09-01", "2024-09-02", "2024-09-08", "2024-09-09").map { ScheduleRules.week(it, term) })
        assertEquals(7, ScheduleRules.weekday("2024-09-08"))
        // Week order is ignored; the default course falls on Wednesdays, and its excluded week 2
        // date is dropped.
        assertEquals(listOf("2024-09-04", "2024-09-18"), ScheduleRules.dates(course(weeks = listOf(3, 1, 2), excluded = listOf("2024-09-11")), term))
        // A dated course yields only that date, whatever its weeks.
        assertEquals(listOf("2024-09-05"), ScheduleRules.dates(course(weeks = listOf(1), date = "2024-09-05"), term))
    }

    @Test fun overlapNeedsSharedDateAndTime() {
        val term = "2024-09-02"
        val a = course(id = "a", weeks = listOf(1, 2, 3), excluded = listOf("2024-09-11"))
        assertTrue(ScheduleRules.overlap(a, course(id = "b", start = 540, end = 600, weeks = listOf(3)), term))
        // a's week 2 date is excluded, so there is no shared date.
        assertFalse(ScheduleRules.overlap(a, course(id = "b", start = 540, end = 600, weeks = listOf(2)), term))
        // A start of 570 against the default times gives no overlap.
        assertFalse(ScheduleRules.overlap(a, course(id = "b", start = 570, end = 600), term))
        assertFalse(ScheduleRules.overlap(a, course(id = "b", day = 4), term))
        // A copy with the same id does not count as overlapping itself.
        assertFalse(ScheduleRules.overlap(a, a.copy(), term))
    }
}
