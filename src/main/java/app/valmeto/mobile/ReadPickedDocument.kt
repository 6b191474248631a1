/*
 * Reads a content URI fully into memory and wraps it in a JSON "extract" request. The request
 * carries a random request id, the display name cut to 180 characters, and the bytes as unwrapped
 * Base64.
 */
package app.valmeto.mobile

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.util.UUID
import org.json.JSONObject

internal suspend fun readPickedDocument(context: Context, uri: Uri): JSONObject {
    // Uses the provider's display name, or "document" when the query returns null or no row.
    val name = context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
        ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
        ?: "document"
    val bytes = context.contentResolver.openInputStream(uri)?.use { stream ->
        ByteArrayOutputStream().apply {
            val block = ByteArray(8 * 1024)
            while (true) {
                val read = stream.read(block)
                if (read < 0) break
                // Checked before each write, so reading fails as soon as the running total would
                // pass 8 MiB.
                require(size() + read <= 8 * 1024 * 1024) { "单个文件最多 8 MB" }
                write(block, 0, read)
            }
        }.toByteArray()
    } ?: error("无法读取文件")
    // A stream that ends immediately is rejected as an empty file.
    require(bytes.isNotEmpty()) { "文件为空" }
    return JSONObject()
        .put("requestId", UUID.randomUUID().toString())
        .put("action", "extract")
        .put("filename", name.take(180))
        .put("content", Base64.encodeToString(bytes, Base64.NO_WRAP))
}
