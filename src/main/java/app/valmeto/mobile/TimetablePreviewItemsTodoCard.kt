package app.valmeto.mobile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import im.valmeto.shared.TodoRecord

/** Renders each todo of [items] as a white card. */
fun timetablePreviewItemsTodoCard(items: List<TodoRecord>): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val record = items[index]
    WhiteCard {
        TimetablePreviewTodoContent(record)
    }
}

@Composable
private fun TimetablePreviewTodoContent(record: TodoRecord) {
    // The due date with its time takes precedence over the date alone. A blank result is filtered
    // out, so with both blank, body is "" and the muted line is skipped. The list holds one value,
    // so " · " never appears.
    val time = record.dueMinute?.let { "${record.dueDate.orEmpty()} ${timeText(it)}".trim() }.orEmpty()
    val body = listOf(time.ifBlank { record.dueDate.orEmpty() }).filter { it.isNotBlank() }.joinToString(" · ")
    Text(localized(record.title), style = MaterialTheme.typography.titleSmall)
    if (body.isNotBlank()) {
        Text(body, color = muted, style = MaterialTheme.typography.bodySmall)
    }
    if (record.details.isNotBlank()) {
        Text(localized(record.details), color = muted, style = MaterialTheme.typography.bodySmall)
    }
}
