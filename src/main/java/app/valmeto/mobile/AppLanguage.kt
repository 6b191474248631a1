package app.valmeto.mobile

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * The app's display language. english follows settings.language ("en"); it is Compose state, so
 * text read during composition changes without a restart.
 */
object AppLanguage {
    var english by mutableStateOf(false)
}
