/*
 * Imports picked audio files one at a time. Each file is copied on the IO dispatcher and handed to
 * the view model, and successes and failures are counted. A bilingual summary then goes into
 * captureNotice, while finally clears the importing flag even on error or cancellation.
 */
package app.valmeto.mobile

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun importLocalRecordings(
    uris: List<Uri>,
    model: ValmetoViewModel,
    importing: MutableState<Boolean>,
    context: Context,
    captureNotice: MutableState<String>
) {
    importing.value = true
    var imported = 0
    var failed = 0
    try {
        for (uri in uris) {
            try {
                val (file, detail) = withContext(Dispatchers.IO) { AudioImport.copy(context, uri) }
                if (model.captureLocalRecording(file, detail)) imported += 1 else failed += 1
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                failed += 1
            }
        }
        // The failure clause appears only when at least one file failed.
        captureNotice.value = recordingCopy(
            "已完整导入 ${imported} 份录音${if (failed > 0) "，$failed 份未能导入" else ""}。可在任务列表中批量添加。",
            "Imported $imported complete recordings${if (failed > 0) "; $failed could not be imported" else ""}. Add them from the task list."
        )
    } finally {
        importing.value = false
    }
}
