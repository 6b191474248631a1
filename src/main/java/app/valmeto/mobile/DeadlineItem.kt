/*
 * Renders one deadline as a card row: the title and due line fill the spare width on the left, and
 * a signed count of days until the due date sits on the right.
 */
package app.valmeto.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import java.time.LocalDate
import java.time.temporal.ChronoUnit

@Composable
internal fun LazyItemScope.DeadlineItem(items: List<Deadline>, index: Int) {
    val deadline = items[index]
    WhiteCard { deadlineCardContent(deadline) }
}

/** The title, the due line with any details, and the days left. */
@Composable
internal fun deadlineCardContent(deadline: Deadline) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
        modifier = Modifier.fillMaxWidth()
    ) {
        Column(Modifier.weight(1f)) {
            Text(deadline.title)
            // The details follow a dot separator only when they are not blank.
            Text("截止 ${deadline.dueDate} ${deadline.timeLabel}${if (deadline.details.isBlank()) "" else " · ${deadline.details}"}", color = muted)
        }
        // Counts from today's local date. Due in three days shows +3d, and due yesterday shows
        // -1d, because a negative number already carries its minus sign.
        val dayDelta = ChronoUnit.DAYS.between(LocalDate.now(), deadline.dueDate)
        Text(if (dayDelta >= 0) "+${dayDelta}d" else "${dayDelta}d")
    }
}
