/*
 * Copies a local recording file to the target a content Uri names and returns the number of bytes
 * copied.
 */
package app.valmeto.mobile

import android.content.Context
import android.net.Uri
import java.io.File

internal fun copyRecording(context: Context, uri: Uri, file: File): Long {
    // A null output stream raises IllegalStateException, and use closes both streams.
    return context.contentResolver.openOutputStream(uri)?.use { output ->
        file.inputStream().use { input -> input.copyTo(output) }
    } ?: error("No output stream")
}
