/*
 * Renders one selectable recording note as a card for a chooser list. A caller builds it with the
 * note and two state flags, then invokes it in a composable scope; it keeps no state of its own.
 * The column stacks a header row with an icon and a selection mark, then the title, a date and
 * duration line, a short preview and a status label. The mark and the label both come from the
 * same added and checked flags.
 */
package app.valmeto.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.ZoneId

/**
 * Holds the values shown for one note; added and checked come from the caller and are only read
 * here.
 */
internal class RecordingSourceChooserItem(
    private val note: LessonNote,
    private val added: Boolean,
    private val checked: Boolean
) {
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(9.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                DesignIcon("audio-lines", tint = iconColor)
                // The icon and its tint follow checked alone, so a note that is added but not
                // checked still shows the empty circle in the muted tint.
                AppIcon(
                    imageVector = if (checked) Icons.Filled.CheckCircle else Icons.Filled.RadioButtonUnchecked,
                    contentDescription = when {
                        // Added is tested first, so a note with both flags set is described as
                        // already added.
                        added -> recordingCopy("已加入", "Already added")
                        checked -> recordingCopy("已选择", "Selected")
                        else -> recordingCopy("选择录音", "Select recording")
                    },
                    modifier = Modifier
                        .size(22.dp)
                        .testTag("notebook_recording_mark_${note.id}"),
                    tint = if (checked) iconColor else muted
                )
            }
            Text(
                note.title,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.titleSmall
            )
            // The day is worked out in the device's default time zone, so the same createdAt can
            // show a different date on devices in other zones.
            val date = note.createdAt.atZone(ZoneId.systemDefault()).toLocalDate()
            Text(
                "$date · ${recordingTimer(note.durationSeconds)}",
                color = muted,
                fontSize = 11.sp
            )
            // Preview text: the summary, or the transcript when there is no summary
            Text(
                (note.summary.ifBlank { note.transcript }).take(100),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                color = muted,
                fontSize = 12.sp,
                lineHeight = 18.sp
            )
            // Uses the same precedence as the mark's description, but the unselected case passes
            // its own wording.
            Text(
                when {
                    added -> recordingCopy("已加入", "Already added")
                    checked -> recordingCopy("已选择", "Selected")
                    else -> recordingCopy("点选录音", "Select recording")
                },
                color = if (checked) iconColor else muted,
                fontSize = 11.sp
            )
        }
    }
}
