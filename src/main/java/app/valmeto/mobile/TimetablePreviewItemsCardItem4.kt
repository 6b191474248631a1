package app.valmeto.mobile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import im.valmeto.shared.TodoRecord

/** Renders each todo of [items] as a white card. */
fun timetablePreviewItemsCardItem4(items: List<TodoRecord>): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val record = items[index]
    WhiteCard {
        TimetablePreviewCardContent2(record)
    }
}

@Composable
private fun TimetablePreviewCardContent2(record: TodoRecord) {
    // Time takes precedence over dateKey. A blank result is filtered out, so with both blank, body
    // is "" and the muted line is skipped. The list holds one value, so " · " never appears.
    val body = listOf(record.time.ifBlank { record.dateKey }).filter { it.isNotBlank() }.joinToString(" · ")
    Text(localized(record.title), style = MaterialTheme.typography.titleSmall)
    if (body.isNotBlank()) {
        Text(body, color = muted, style = MaterialTheme.typography.bodySmall)
    }
    if (record.description.isNotBlank()) {
        Text(localized(record.description), color = muted, style = MaterialTheme.typography.bodySmall)
    }
}
