/*
 * On disposal of the Compose effect, removes this folder's id from the drag state's zones, if a
 * drag state exists.
 */
package app.valmeto.mobile

import androidx.compose.runtime.DisposableEffectResult

internal class RecordingDropZoneDisposable(
    private val drag: RecordingDragState?,
    private val folder: RecordingFolder,
) : DisposableEffectResult {
    override fun dispose() {
        drag?.zones?.remove(folder.id)
    }
}
