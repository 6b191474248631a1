package app.valmeto.mobile

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Loads the custom appearance background; null when it cannot be loaded. */
internal fun customBackdropLoader(context: Context, data: AppData): suspend CoroutineScope.() -> Bitmap? = {
    runCatching { loadAppearanceBackground(context, data.settings) }.getOrNull()
}

/**
 * Decodes the appearance background image (at most 1024 px on its long side) and blurs it by
 * appBackgroundBlur (0-1 maps to a radius of 0-24). Null when no image is set.
 */
suspend fun loadAppearanceBackground(context: Context, settings: Settings): Bitmap? = withContext(Dispatchers.IO) {
    val uri = settings.appBackgroundUri ?: return@withContext null
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    context.contentResolver.openInputStream(Uri.parse(uri))?.use { BitmapFactory.decodeStream(it, null, bounds) }
    var sample = 1
    while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= 1024) sample *= 2
    val options = BitmapFactory.Options().apply { inSampleSize = sample }
    val source = context.contentResolver.openInputStream(Uri.parse(uri))?.use { BitmapFactory.decodeStream(it, null, options) }
        ?: return@withContext null
    val radius = (settings.appBackgroundBlur.coerceIn(0f, 1f) * 24f).toInt()
    if (radius <= 0) source else FrostedBitmap.create(source, radius, 1024).also { source.recycle() }
}

/** The loaded appearance background; null while none is set or loaded. Reloads when the settings change. */
@Composable
fun appearanceBackground(data: AppData): Bitmap? {
    val context = LocalContext.current
    val bitmap by produceState<Bitmap?>(null, data.settings) { value = customBackdropLoader(context, data)(this) }
    return bitmap
}

/** The appearance background behind the pages, veiled black (tone below 0) or white (above 0). */
@Composable
fun AppBackdrop(data: AppData) {
    val bitmap = appearanceBackground(data) ?: return
    val tone = data.settings.appBackgroundTone.coerceIn(-1f, 1f)
    Image(bitmap.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
    Box(Modifier.fillMaxSize().background((if (tone < 0f) Color.Black else Color.White).copy(alpha = abs(tone) * 0.8f)))
}
