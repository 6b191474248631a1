/*
 * Reads a picked file off the main thread, then hands the resulting request envelope to
 * startImport while a preparing flag is shown. Any failure other than cancellation becomes a
 * notice message.
 */
package app.valmeto.mobile

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun importPickedFile(
    preparing: MutableState<Boolean>,
    context: Context,
    uri: Uri,
    owner: String,
    onAccount: () -> Unit,
    workspace: NotebookWorkspace,
    bookId: String,
    notice: MutableState<String>
) = try {
    preparing.value = true
    try {
        val envelope = withContext(Dispatchers.IO) { readPickedDocument(context, uri) }
        preparing.value = false
        startImport(owner, onAccount, workspace, bookId, notice, envelope)
    } catch (cancellation: CancellationException) {
        // Cancellation is rethrown so the caller's coroutine stops instead of showing a notice.
        throw cancellation
    } catch (error: Exception) {
        notice.value = error.message ?: "资料尚未添加"
    }
} finally {
    // Also clears the flag if the read or startImport throws.
    preparing.value = false
}
