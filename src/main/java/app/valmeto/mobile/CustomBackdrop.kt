package app.valmeto.mobile

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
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
