package app.valmeto.mobile

import androidx.compose.runtime.DisposableEffectResult

/** Clears the shade when the expanded course leaves composition. */
class CourseExpansionDisposableEffect(private val onShade: (Nothing?) -> Unit) : DisposableEffectResult {
    /**
     * Nothing? allows only null, so dispose always clears the shade.
     */
    override fun dispose() {
        onShade(null)
    }
}
