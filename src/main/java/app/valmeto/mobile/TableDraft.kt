package app.valmeto.mobile

import kotlin.text.toIntOrNull

private data class TableDraft(
    val source: Course,
    val name: String = source.name,
    val day: String = source.day.toString(),
    val start: String = timeText(source.start),
    val end: String = timeText(source.end),
    val address: String = source.address,
    val room: String = source.room,
) {
    fun course(): Course? {
        val dayNumber = day.toIntOrNull() ?: return null
        val startMinute = parseTime(start) ?: return null
        val endMinute = parseTime(end) ?: return null
        // Moving the weekday shifts the one-off date and every excluded date by the same days. For
        // example, day 2 to 4 moves them two days later.
        val offset = (dayNumber - source.day).toLong()
        val moved = source.copy(
            name = name.trim(),
            day = dayNumber,
            start = startMinute,
            end = endMinute,
            address = address.trim(),
            room = room.trim(),
            date = source.date?.plusDays(offset),
            excluded = source.excluded.map { it.plusDays(offset) }.toSet(),
        )
        // Unparseable text or a course that fails error() gives null.
        return moved.takeIf { it.error() == null }
    }
}
