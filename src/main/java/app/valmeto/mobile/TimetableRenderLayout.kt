/*
 * Builds the layout model for one timetable week: the visible day count, the time range, the seven
 * dates starting at week, the deadlines due on each date, and one lane entry per course
 * occurrence. Courses are bucketed by weekday, split into clusters that overlap in time, and
 * packed greedily into side-by-side lanes so that overlapping courses can share a column.
 */
package app.valmeto.mobile

import java.time.LocalDate

class TimetableRenderLayout(data: AppData, val week: LocalDate, editing: Boolean) {
    val dayCount = visibleScheduleDays(data, week, editing)
    val timeRange = scheduleTimeRange(data, week)
    val dates = (0..6).map { week.plusDays(it.toLong()) }
    val deadlines = dates.map { date -> data.deadlines.filter { it.dueDate == date } }
    val lanes = buildList {
        // 只保存逻辑列，不计算像素位置。
        val byDay = Array(7) { mutableListOf<Course>() }
        for (course in data.courses) {
            val courseDates = course.dates(data.settings.termStart)
            dates.forEachIndexed { day, date -> if (date in courseDates) byDay[day] += course }
        }
        // Lanes are built only for the first dayCount days; courses on later dates stay in byDay
        // and are ignored.
        for (day in 1..dayCount) {
            val courses = byDay[day - 1].sortedWith(compareBy<Course> { it.start }.thenBy { it.id })
            var index = 0
            while (index < courses.size) {
                val overlapping = mutableListOf(courses[index])
                var groupEnd = courses[index].end
                index++
                while (index < courses.size && courses[index].start < groupEnd) {
                    overlapping += courses[index]
                    groupEnd = maxOf(groupEnd, courses[index].end)
                    index++
                }
                val laneEnds = mutableListOf<Int>()
                overlapping.map { course ->
                    val lane = laneEnds.indexOfFirst { it <= course.start }
                        .takeIf { it >= 0 }
                        ?: laneEnds.size.also(laneEnds::add)
                    laneEnds[lane] = course.end
                    course to lane
                }.forEach { (course, lane) ->
                    add(TimetableLane(course, dates[day - 1], day, lane, laneEnds.size))
                }
            }
        }
    }
}
