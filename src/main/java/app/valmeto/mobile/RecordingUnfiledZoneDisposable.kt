/*
 * Removes the unfiled target from the drag zones when the effect is disposed.
 */
package app.valmeto.mobile

import androidx.compose.runtime.DisposableEffectResult

internal class RecordingUnfiledZoneDisposable(private val state: RecordingDragState) : DisposableEffectResult {
    override fun dispose() {
        state.zones.remove(RecordingUnfiledTarget)
    }
}
