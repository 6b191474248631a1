/*
 * Copies a recording from a Uri into a file off the main thread while keeping two Compose states
 * in step. exporting is true while the copy runs, and notice receives a success or failure text
 * chosen by recordingCopy.
 */
package app.valmeto.mobile

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun exportRecording(
    exporting: MutableState<Boolean>,
    context: Context,
    uri: Uri,
    file: File,
    notice: MutableState<String>
) {
    exporting.value = true
    try {
        // Runs on Dispatchers.IO so the calling thread is not blocked by the copy.
        withContext(Dispatchers.IO) { copyRecording(context, uri, file) }
        notice.value = recordingCopy(
            "\u5f55\u97f3\u5df2\u5bfc\u51fa\u5230\u6240\u9009\u4f4d\u7f6e",
            "Audio exported to your selected location."
        )
    } catch (cancelled: CancellationException) {
        // Rethrown so that a cancelled coroutine is not reported as a failed export.
        throw cancelled
    } catch (_: Exception) {
        notice.value = recordingCopy(
            "\u65e0\u6cd5\u5bfc\u51fa\u97f3\u9891\uff0c\u8bf7\u6362\u4e2a\u4f4d\u7f6e\u91cd\u8bd5\u3002\u539f\u6587\u4ef6\u4ecd\u5728\u672c\u673a\u3002",
            "Could not export. Try another location; the original audio remains on this device."
        )
    } finally {
        // Cleared in finally, so it resets after success, failure and cancellation.
        exporting.value = false
    }
}
