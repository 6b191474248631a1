/*
 * Applies an edit, deletion or move of a course to the app data, and places a copy of a course
 * into a free half-hour slot. changeCourse picks one of three paths: dated courses, whole series
 * when editAllWeeks is set, or one occurrence via editOccurrence. It then copies the old week's
 * remark to the changed course's new date.
 */
package app.valmeto.mobile

import java.time.LocalDate
import java.util.UUID

fun changeCourse(
    data: AppData,
    original: Course,
    edited: Course?,
    oldDate: LocalDate,
    targetDate: LocalDate,
): AppData {
    // A dated course is replaced by the edit pinned to targetDate, or dropped when edited is null.
    val courses = if (original.date != null) {
        data.courses.filterNot { it.id == original.id } + listOfNotNull(edited?.copy(day = targetDate.dayOfWeek.value, date = targetDate))
    } else if (data.settings.editAllWeeks) {
        if (edited == null) {
            data.courses.filterNot { it.id == original.id }
        } else data.courses.map { c ->
            if (c.id != original.id) c
            else edited.copy(
                excluded = original.excluded.map { it.plusDays((edited.day - original.day).toLong()) }.toSet()
            )
        }
    } else {
        editOccurrence(data.courses, original, edited, oldDate, targetDate)
    }
    val oldRemarkKey = weeklyRemarkKey(original.id, oldDate)
    val existing = data.weeklyRemarks[oldRemarkKey]
    val changed = if (original.date != null) {
        courses.firstOrNull { it.id == original.id }
    } else {
        // Takes the first course whose id is absent from the old list.
        courses.firstOrNull { candidate -> data.courses.none { it.id == candidate.id } }
    }
    // Remarks move only for single-occurrence edits.
    val remarks = if (edited != null && !data.settings.editAllWeeks && changed != null && existing != null) {
        data.weeklyRemarks + (weeklyRemarkKey(changed.id, targetDate) to existing)
    } else {
        data.weeklyRemarks
    }
    return data.copy(courses = courses, weeklyRemarks = remarks)
}
fun duplicateCourse(data: AppData, original: Course, date: LocalDate): Course? {
    val copy = original.copy(
        id = UUID.randomUUID().toString(),
        name = original.name,
        day = date.dayOfWeek.value,
        date = if (data.settings.editAllWeeks && original.date == null) null else date,
        excluded = if (data.settings.editAllWeeks) original.excluded else emptySet(),
    )
    // Start times every 30 minutes from 07:00; slots after the original's end are tried first.
    val slots = (420..(1440 - copy.duration) step 30).toList()
    // With an original end of 600 the order is 600, 630, … then 420…570.
    val ordered = slots.filter { it >= original.end } + slots.filter { it < original.end }
    // Null when every slot overlaps an existing course.
    return ordered.map { start -> copy.copy(start = start, end = start + copy.duration) }.firstOrNull {
        data.courses.none { current -> overlap(it, current, data.settings.termStart) }
    }
}
