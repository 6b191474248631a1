/*
 * Copies the audio behind a content URI into a new uniquely named file under the app's external
 * music Recordings folder, then reads its duration. It returns the file with its length in whole
 * seconds, and any failure deletes the copy and rethrows.
 */
package app.valmeto.mobile

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Environment
import android.webkit.MimeTypeMap
import java.io.File
import java.io.FileOutputStream
import java.util.UUID

object AudioImport {
    fun copy(context: Context, uri: Uri): Pair<File, Int> {
        val directory = File(context.getExternalFilesDir(Environment.DIRECTORY_MUSIC), "Recordings").apply { mkdirs() }
        // A missing or unmapped MIME type falls back to the m4a extension.
        val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(context.contentResolver.getType(uri) ?: "") ?: "m4a"
        val target = File(directory, "import-${UUID.randomUUID()}.$extension")
        try {
            context.contentResolver.openInputStream(uri)?.use { input ->
                FileOutputStream(target).use { output ->
                    val buffer = ByteArray(64 * 1024)
                    var total = 0L
                    while (true) {
                        val read = input.read(buffer); if (read < 0) break; total += read; output.write(buffer, 0, read)
                    }
                    require(total > 0) { "音频为空" }
                }
            } ?: error("无法读取音频文件")
            val duration = MediaMetadataRetriever().run {
                try {
                    setDataSource(target.absolutePath)
                    // A missing or unparseable duration becomes 0 and fails the check below.
                    // Milliseconds round up, so 1001 ms gives 2 seconds and 1000 ms gives 1.
                    val milliseconds = extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
                    (milliseconds + 999L) / 1_000L
                } finally {
                    release()
                }
            }
            require(duration in 1L..Int.MAX_VALUE) { "无法读取音频时长" }
            return target to duration.toInt()
        } catch (error: Exception) {
            // Also covers an empty or unopenable stream, so no leftover file remains.
            target.delete(); throw error
        }
    }
}
