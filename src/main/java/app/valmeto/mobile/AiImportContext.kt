/*
 * Keeps one JSON import context per owner on disk, holding a request id, creation time and
 * optional image and text. save replaces it atomically, read drops anything older than seven days,
 * and clear deletes it, optionally only for a matching request.
 */
package app.valmeto.mobile

import android.content.Context
import android.util.AtomicFile
import java.io.File
import org.json.JSONObject

internal class AiImportContext(context: Context) {
    private val root = File(context.noBackupFilesDir, "import-context").apply { mkdirs() }

    fun read(owner: String): JSONObject? {
        return synchronized(lock) {
            val file = file(owner)
            // Missing or unparsable files give null; a missing createdAt reads as 0, so that file
            // counts as expired and is deleted.
            val value = runCatching { JSONObject(file.readFully().toString(Charsets.UTF_8)) }.getOrNull() ?: return null
            val age = System.currentTimeMillis() - value.optLong("createdAt")
            if (age !in 0..RETENTION_MS) {
                file.delete(); return null
            }
            value
        }
    }

    fun save(owner: String, requestId: String, image: JSONObject? = null, text: String? = null) {
        synchronized(lock) {
            val value = JSONObject().put("requestId", requestId).put("createdAt", System.currentTimeMillis())
            if (image != null) value.put("contextImage", image)
            if (text != null) value.put("text", text)
            val bytes = value.toString().toByteArray(Charsets.UTF_8)
            // Oversized content throws before the file is touched, so the earlier context stays.
            require(bytes.size <= MAX_BYTES)
            val file = file(owner)
            val out = file.startWrite()
            try {
                out.write(bytes); file.finishWrite(out)
            } catch (error: Exception) {
                // failWrite discards the partial write, leaving the previous file intact.
                file.failWrite(out); throw error
            }
        }
    }

    fun clear(owner: String, requestId: String? = null) {
        synchronized(lock) {
            if (requestId == null) file(owner).delete()
            else if (read(owner)?.optString("requestId") == requestId) file(owner).delete()
        }
    }

    private fun file(owner: String) = AtomicFile(File(root, sha256Text(owner) + ".json"))

    companion object {
        private const val RETENTION_MS = 7L * 24 * 60 * 60 * 1000
        private const val MAX_BYTES = 34 * 1024 * 1024

        // Shared by all instances so every access to the directory is serialized.
        private val lock = Any()
    }
}
