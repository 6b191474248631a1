/*
 * Reads an image from a content URI into memory and queues it for background recognition.
 * recognizeImage resolves the MIME type and display name, copies the bytes under cancellation
 * checks and a size cap, then calls enqueueRecognition, which saves the Base64 image as import
 * context before enqueuing the task payload.
 */
package app.valmeto.mobile

import android.net.Uri
import android.provider.OpenableColumns
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.util.Locale
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.json.JSONObject

internal suspend fun ValmetoViewModel.recognizeImage(
    uri: Uri,
    owner: String,
    requestId: String
): AiBackgroundTask {
    val resolver = appContext.contentResolver
    // Unknown types default to image/jpeg; lowercasing turns "IMAGE/PNG" into "image/png".
    val mime = resolver.getType(uri)?.lowercase(Locale.ROOT) ?: "image/jpeg"
    // A null cursor, no row or a null column yields an empty name.
    val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
        ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0).orEmpty() else "" }
        .orEmpty()
    val bytes = resolver.openInputStream(uri)?.use { input ->
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        while (true) {
            // Checked per chunk so a cancelled coroutine stops copying promptly.
            currentCoroutineContext().ensureActive()
            val read = input.read(buffer)
            if (read < 0) break
            // Images are capped at 24 MB
            require(output.size() + read <= 24 * 1024 * 1024) { "图片超过 24 MB" }
            output.write(buffer, 0, read)
        }
        output.toByteArray()
    } ?: error("图片无法读取")
    currentCoroutineContext().ensureActive()
    return enqueueRecognition(owner, requestId, bytes, mime, name)
}

/** Keeps the file as the request's import context and queues it as an "image" task of [owner]. */
internal fun ValmetoViewModel.enqueueRecognition(owner: String, requestId: String, bytes: ByteArray, mime: String, name: String): AiBackgroundTask {
    AiImportContext(appContext).save(owner, requestId, JSONObject().apply {
        put("contentBase64", Base64.encodeToString(bytes, Base64.NO_WRAP))
        put("mimeType", mime)
    })
    return aiWork.enqueue(owner, "image", requestId, JSONObject().apply {
        put("bytes", Base64.encodeToString(bytes, Base64.NO_WRAP))
        put("mime", mime)
        put("name", name)
        put("colorOffset", data.courses.nextCourseColor())
    })
}
