/*
 * Builds a lazy-list renderer that takes the deadline at an index and shows, in a white card,
 * whether the preview delta deletes or overwrites it, then its localized title.
 */
package app.valmeto.mobile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/** Renders each deadline of [items] as a white card. */
fun timetablePreviewItemsDeadlineCard(
    items: List<Deadline>,
    en: Boolean,
    delta: SchedulePreviewDelta
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val deadline = items[index]
    WhiteCard {
        TimetablePreviewDeadlineContent(deadline, en, delta)
    }
}

@Composable
private fun TimetablePreviewDeadlineContent(deadline: Deadline, en: Boolean, delta: SchedulePreviewDelta) {
    // Any deadline not found in removedDeadlines gets the overwrite label; there is no third case.
    val removed = deadline in delta.removedDeadlines
    Text(if (removed) (if (en) "Delete" else "删除") else if (en) "Bot Overwrite" else "Bot 覆盖", color = muted, style = MaterialTheme.typography.bodySmall)
    Text(localized(deadline.title), style = MaterialTheme.typography.titleSmall)
}
