/*
 * When a Compose effect leaves, releases the MediaPlayer and clears the state that holds it.
 */
package app.valmeto.mobile

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class PlayerDisposable(
    private val player: MediaPlayer,
    private val playerState: MutableState<MediaPlayer?>
) : DisposableEffectResult {
    override fun dispose() {
        // Any failure from release is swallowed, so the next line still clears the state.
        runCatching { player.release() }
        playerState.value = null
    }
}
