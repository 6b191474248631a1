package app.valmeto.mobile

import android.content.Context
import android.graphics.Bitmap
import kotlinx.coroutines.CoroutineScope

/** Loads the custom appearance background; null when it cannot be loaded. */
internal fun customBackdropLoader(context: Context, data: AppData): suspend CoroutineScope.() -> Bitmap? = {
    runCatching { loadAppearanceBackground(context, data.settings) }.getOrNull()
}
