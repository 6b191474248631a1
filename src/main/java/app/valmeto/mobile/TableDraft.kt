package app.valmeto.mobile

import android.os.SystemClock
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlin.text.toIntOrNull

data class TableDraft(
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

/**
 * Writes [next] over row [index]. Edits of the same field of the same row less than a second apart
 * make one undo step; any other edit saves the rows before it to [past]. Redo and the error are
 * cleared.
 */
fun updateRow(
    row: TableDraft,
    rows: MutableState<List<TableDraft>>,
    index: Int,
    lastField: MutableState<String?>,
    lastEdit: MutableLongState,
    past: MutableState<List<Any>>,
    future: MutableState<List<Any>>,
    error: MutableState<String?>,
    next: TableDraft,
    field: String,
) {
    val now = SystemClock.uptimeMillis()
    val key = row.source.id + "/" + field
    if (lastField.value != key || now - lastEdit.longValue > 1000) past.value = past.value + listOf(rows.value)
    lastField.value = key
    lastEdit.longValue = now
    future.value = emptyList()
    error.value = null
    rows.value = rows.value.toMutableList().also { it[index] = next }
}
