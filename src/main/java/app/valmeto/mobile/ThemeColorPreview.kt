/*
 * Holds a Compose-observable Settings value, initially null, that triggers recomposition when set.
 */
package app.valmeto.mobile

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object ThemeColorPreview {
    var settings by mutableStateOf<Settings?>(null)
}
