/*
 * Holds optional mode and skin values as Compose state, so composables that read them recompose on
 * change; both start null.
 */
package app.valmeto.mobile

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object TutorialAppearance {
    var mode by mutableStateOf<String?>(null)
    var skin by mutableStateOf<String?>(null)
}
