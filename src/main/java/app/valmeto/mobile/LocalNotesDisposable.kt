/*
 * Ends a disposable effect by closing the RecordingInsightsStore it was given.
 */
package app.valmeto.mobile

import androidx.compose.runtime.DisposableEffectResult

class LocalNotesDisposable(private val localNotes: RecordingInsightsStore) : DisposableEffectResult {
    override fun dispose() = localNotes.close()
}
