/*
 * Adds one clickable card per occurrence to a lazy list, showing the course name, weekday and time
 * range, the place and, when it is not blank, the teacher; tapping a card passes that occurrence's
 * course and date to onEdit.
 */
package app.valmeto.mobile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.Modifier
import java.time.LocalDate

/** One card per occurrence; tapping a card edits that course on that date. */
internal fun LazyListScope.courseListItems(
    items: List<Occurrence>,
    onEdit: (Course, LocalDate) -> Unit,
) {
    items(items) { occurrence ->
        WhiteCard(
            modifier = Modifier
                .clickable { onEdit(occurrence.course, occurrence.date) },
        ) {
            Text(occurrence.course.name, style = MaterialTheme.typography.titleMedium)
            // dayOfWeek.value runs from 1 for Monday to 7 for Sunday, so subtracting one indexes
            // the seven-character weekday string; Sunday gives index 6.
            Text(
                "周" + "一二三四五六日"[occurrence.date.dayOfWeek.value - 1] +
                    " · " + timeText(occurrence.course.start) + "–" + timeText(occurrence.course.end),
                color = brand,
            )
            Text("课堂地址：" + occurrence.course.place, color = muted)
            if (occurrence.course.teacher.isNotBlank()) {
                Text("老师：" + occurrence.course.teacher, color = muted)
            }
        }
    }
}
