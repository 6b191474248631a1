/*
 * Parses and formats week lists and clock times, validates course and deadline records, and places
 * courses on calendar dates within a term. Dates travel as ISO date strings that kotlinx LocalDate
 * parses, and a malformed one throws. Week numbers count from the Monday of the week that contains
 * the term date, so monday, adding and week share that anchor. dates expands a course into
 * concrete days, and overlap compares two such expansions.
 */
package im.valmeto.shared

import kotlin.math.floor
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.daysUntil
import kotlinx.datetime.isoDayNumber
import kotlinx.datetime.minus
import kotlinx.datetime.plus

object ScheduleRules {
    /**
     * Accepts ASCII or full-width commas, and each piece is a single week or an ascending range
     * within 1..30. A set merges duplicates and overlaps, so "3-5,1,4" gives [1,3,4,5]; "5-3" and
     * "1-2-3" are rejected.
     */
    fun weeks(text: String): List<Int> {
        require(text.isNotBlank()) { "" }
        val result = mutableSetOf<Int>()
        text.replace('，', ',').split(',').forEach { raw ->
            val numbers = raw.split('-').map {
                it.trim().toIntOrNull() ?: throw IllegalArgumentException("周次包含无效数字")
            }
            require(numbers.size in 1..2 && numbers.first() in 1..30 && numbers.last() in 1..30 && numbers.first() <= numbers.last()) { "周次格式应为 1-16 或 1,3,5" }
            result.addAll(numbers.first()..numbers.last())
        }
        return result.sorted()
    }

    /**
     * Reverses weeks by collapsing consecutive runs, so [5,1,2,3] becomes "1-3,5" and an empty
     * list becomes "".
     */
    fun weekRanges(weeks: List<Int>): String {
        val values = weeks.distinct().sorted()
        if (values.isEmpty()) return ""
        val chunks = mutableListOf<String>()
        var start = values.first()
        var end = start
        values.drop(1).forEach { value ->
            if (value == end + 1) {
                end = value
            } else {
                chunks.add(rangeText(start, end))
                start = value
                end = value
            }
        }
        chunks.add(rangeText(start, end))
        return chunks.joinToString(",")
    }

    private fun rangeText(start: Int, end: Int) = if (start == end) "$start" else "$start-$end"

    /**
     * Returns minutes since midnight and accepts a full-width colon: "08:30" gives 510 and "24:00"
     * gives 1440.
     */
    fun minute(text: String): Int {
        val parts = text.replace('：', ':').split(':')
        require(parts.size == 2) { "" }
        val values = parts.map {
            it.toIntOrNull() ?: throw IllegalArgumentException("")
        }
        // 24:00 is accepted as the end of the day.
        require(values[0] in 0..23 && values[1] in 0..59 || values[0] == 24 && values[1] == 0) { "" }
        return values[0] * 60 + values[1]
    }

    /**
     * Reverses minute with zero padding: 510 gives "08:30" and 1440 gives "24:00".
     */
    fun time(minute: Int): String = "${(minute / 60).toString().padStart(2, '0')}:${(minute % 60).toString().padStart(2, '0')}"

    /**
     * Each check throws IllegalArgumentException, and so do unparsable dates.
     */
    fun validateCourse(c: CourseRecord) {
        require(c.id.isNotBlank() && c.id.length <= 80 && c.name.isNotBlank() && c.name.length <= 80) { "课程名称或字段长度无效" }
        require(c.address.length <= 300 && c.room.length <= 80 && c.teacher.length <= 80) { "课程名称或字段长度无效" }
        require(c.day in 1..7 && c.start in 0..1439 && c.end in 1..1440 && c.end > c.start) { "课程时间或星期无效" }
        require(c.color in 0..11) { "课程颜色无效" }
        // A course with a date is a single occurrence, and its weeks are not checked; a course
        // without one needs at least one valid week.
        if (c.date == null) require(c.weeks.isNotEmpty() && c.weeks.all { it in 1..30 }) { "" }
        else LocalDate.parse(c.date)
        c.excluded.forEach { LocalDate.parse(it) }
    }

    fun validateDeadline(d: DeadlineRecord) {
        LocalDate.parse(d.dueDate)
        d.dueMinute?.let { minute -> require(minute in 0..1439) { "截止日字段无效" } }
        d.courseId?.let { id -> require(id.length <= 80) { "截止日字段无效" } }
        require(d.id.isNotBlank() && d.id.length <= 80 && d.title.isNotBlank() && d.title.length <= 80 && d.details.length <= 500 && d.color in 0..11) { "截止日字段无效" }
    }

    fun monday(date: String): String {
        // isoDayNumber is 1 for Monday, so a Wednesday steps back two days.
        val value = LocalDate.parse(date); return value.minus(value.dayOfWeek.isoDayNumber - 1, DateTimeUnit.DAY).toString()
    }
    fun adding(days: Int, date: String): String = LocalDate.parse(date).plus(days, DateTimeUnit.DAY).toString()
    fun weekday(date: String): Int = LocalDate.parse(date).dayOfWeek.isoDayNumber
    /**
     * Floor keeps dates before the term correct: one day before that Monday gives floor(-1/7) =
     * -1, which is week 0; nine days after it gives week 2.
     */
    fun week(date: String, term: String): Int = ((LocalDate.parse(monday(term)).daysUntil(LocalDate.parse(date)).toDouble() / 7.0).let(::floor)).toInt() + 1

    fun dates(c: CourseRecord, term: String): List<String> {
        // Week w on day d falls at (w-1)*7 + d-1 days after the term's Monday, so week 3, day 2 is
        // 15 days after it.
        val base = c.date?.let { listOf(it) } ?: c.weeks.map { adding((it - 1) * 7 + c.day - 1, monday(term)) }
        // Excluded dates are removed; ISO strings sort in chronological order.
        return base.distinct().filterNot { it in c.excluded }.sorted()
    }

    fun overlap(a: CourseRecord, b: CourseRecord, term: String): Boolean {
        // Times are half-open, so a course that ends at 600 does not clash with one that starts at
        // 600.
        if (a.id == b.id || a.start >= b.end || b.start >= a.end) return false
        val other = dates(b, term); return dates(a, term).any { it in other }
    }
}
