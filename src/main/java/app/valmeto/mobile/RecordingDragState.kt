/*
 * Follows one drag of a LessonNote over the registered drop zones and publishes the result as
 * Compose state: the hovered zone, the insertion target and whether a merge is ready. A drag
 * begins with start, each pointer move goes through move, and finish marks it released. The note
 * stays set until clear, and start does nothing before that. Both start and move call refresh,
 * which compares zones against the pointer and the item's center and times how long a merge
 * candidate is held.
 */
package app.valmeto.mobile

import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

class RecordingDragState {
    val zones = mutableStateMapOf<String, RecordingDropZone>()

    var note by mutableStateOf<LessonNote?>(null)
    var fileState: RecordingLibrary.FileState? = null
    var point by mutableStateOf(Offset.Zero)
    var velocity by mutableStateOf(Offset.Zero)
    var source by mutableStateOf(Rect.Zero)
    var grab = Offset.Zero

    var hover by mutableStateOf<RecordingDropZone?>(null)
    var hoverSince by mutableLongStateOf(0L)
    var mergeReady by mutableStateOf(false)
    var insertion by mutableStateOf<RecordingDropZone?>(null)

    var released by mutableStateOf(false)
    var cancelled by mutableStateOf(false)

    private var mergeKey: String? = null

    var onDrop: (LessonNote, RecordingDropZone) -> Unit = { _, _ -> }

    fun start(
        dragged: LessonNote,
        rect: Rect,
        rootPoint: Offset,
        state: RecordingLibrary.FileState?
    ) {
        // A second start is ignored while a note is still set, so clear must run first.
        if (note != null) return
        fileState = state
        source = rect
        // Keeps the pointer's offset inside the source rect, e.g. top-left (100,200) and pointer
        // (130,210) give grab (30,10).
        grab = rootPoint - rect.topLeft
        point = rootPoint
        velocity = Offset.Zero
        released = false
        cancelled = false
        mergeKey = null
        note = dragged
        refresh()
    }

    fun move(root: Offset) {
        if (note == null || released) return
        // Velocity is only the delta since the previous move, not a smoothed rate.
        velocity = root - point
        point = root
        refresh()
    }

    fun finish(cancel: Boolean) {
        // Once released, further moves and finishes are ignored until clear.
        if (note == null || released) return
        cancelled = cancel
        released = true
        velocity = Offset.Zero
    }

    fun refresh() {
        val item = note ?: return
        // Center of the dragged item, derived from the pointer minus the grab offset
        val center = point - grab + Offset(
            x = (source.right - source.left) / 2f,
            y = (source.bottom - source.top) / 2f
        )
        val current = recordingDropTarget(zones.values.toList(), point, item.id)
        val between = recordingInsertion(zones.values.toList(), center, item.id)
        // A merge candidate exists only when the pointer is not over a folder and
        // recordingMergeCenter accepts the item's center.
        val possibleMerge = between?.takeIf { current?.folder != true && recordingMergeCenter(it, center) }
        val possibleKey = possibleMerge?.key
        // The timer restarts whenever the candidate's key changes, including to null, so dwell
        // counts from when this candidate first appeared.
        if (possibleKey != mergeKey) {
            mergeKey = possibleKey
            hoverSince = SystemClock.uptimeMillis()
        }
        mergeReady = possibleMerge != null &&
            recordingMergeReady(hoverSince, SystemClock.uptimeMillis())
        // Insertion is hidden when over a folder or once a merge is ready.
        insertion = between.takeUnless { current?.folder == true || mergeReady }
        // Priority is folder first, then a ready merge with insertAfter cleared, then the plain
        // insertion zone.
        hover = when {
            current?.folder == true -> current
            mergeReady -> possibleMerge?.copy(insertAfter = null)
            else -> between
        }
    }

    fun clear() {
        note = null
        hover = null
        released = false
        mergeReady = false
        insertion = null
        mergeKey = null
        fileState = null
    }
}
