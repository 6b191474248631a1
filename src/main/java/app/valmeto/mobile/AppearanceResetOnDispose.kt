package app.valmeto.mobile

import androidx.compose.runtime.DisposableEffectResult

/** Clears the tutorial skin and mode overrides when the effect is disposed. */
class AppearanceResetOnDispose : DisposableEffectResult {
    /**
     * Both overrides are nulled together, so neither outlives this effect.
     */
    override fun dispose() { TutorialAppearance.skin = null; TutorialAppearance.mode = null }
}
