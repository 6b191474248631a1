/*
 * Saves a chosen widget background image and pairs its new Uri with the luminance measured from
 * that saved copy.
 */
package app.valmeto.mobile

import android.app.Application
import android.net.Uri

internal fun ValmetoViewModel.saveWidgetBackgroundWithLuminance(uri: Uri): Pair<Uri, Float> {
    val result = LocalMediaStore.saveWidgetBackground(getApplication<Application>(), uri)
    return result to WidgetMaterials.imageLuminance(getApplication<Application>(), result.toString())
}
