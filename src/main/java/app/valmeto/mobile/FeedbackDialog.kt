/*
 * Shows a feedback dialog that keeps its unsent text and a request id in per-owner
 * SharedPreferences, so reopening it restores the draft. Each edit stores the text along with a
 * fresh request id. Sending first writes both to disk synchronously, then calls
 * CloudAccountClient.sendFeedback in a coroutine. Success clears the stored draft and turns the
 * confirm button into a plain close button, while failure shows an error and keeps the draft.
 * While a send is running, editing, cancelling and outside dismissal are all blocked.
 */
package app.valmeto.mobile

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

@Composable
fun FeedbackDialog(owner: String, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // The file name includes owner, so each owner has a separate draft, and keying remember on
    // owner reloads the preferences when owner changes.
    val preferences = remember(owner) { context.getSharedPreferences("feedback_$owner", Context.MODE_PRIVATE) }
    var text by remember(owner) { mutableStateOf(preferences.getString("draft", "") ?: "") }
    // A stored id is reused, so retrying an unchanged draft after a failed send sends the same id
    // again; a new UUID is written only on the first edit or send.
    var requestId by remember(owner) { mutableStateOf(preferences.getString("request", null) ?: UUID.randomUUID().toString()) }
    var busy by remember { mutableStateOf(false) }
    var sent by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    GlassAlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        title = { Text("产品反馈") },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                if (sent) {
                    Text("已发送，感谢你的反馈。你可以关闭此窗口。")
                } else {
                    Text(
                        "描述遇到的问题或你的建议；请勿填写密码等敏感信息。",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    OutlinedTextField(
                        value = text,
                        onValueChange = {
                            text = it
                            requestId = UUID.randomUUID().toString()
                            error = null
                            preferences.edit().putString("draft", text).putString("request", requestId).apply()
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = 260.dp)
                            .testTag("feedback.text"),
                        enabled = !busy,
                        label = { Text("反馈内容") },
                        minLines = 4,
                    )
                    // The limit is enforced only through the send button's enabled state: at 10001
                    // characters the button is disabled.
                    Text("${text.length} / 10000", style = MaterialTheme.typography.bodySmall)
                    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                    if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    if (sent) {
                        onDismiss()
                    } else {
                        busy = true
                        error = null
                        // commit blocks until the write finishes, so the draft and its id are on
                        // disk before the network call starts.
                        preferences.edit().putString("draft", text).putString("request", requestId).commit()
                        scope.launch {
                            try {
                                // The text is trimmed only here; the blank and length checks run
                                // on the untrimmed text.
                                CloudAccountClient(context).sendFeedback(owner, text.trim(), requestId)
                                // Clearing removes both keys, so the next dialog for this owner
                                // starts empty with a new id.
                                preferences.edit().clear().commit()
                                sent = true
                            } catch (error: CancellationException) {
                                // Cancellation is rethrown, so a cancelled scope, such as the
                                // dialog leaving composition, is not shown as a send error.
                                throw error
                            } catch (exception: Exception) {
                                // If the exception has no message, a generic retry message is
                                // shown instead.
                                error = exception.message ?: "发送失败，请重试；草稿已保存"
                            } finally {
                                // Runs on success, failure and cancellation alike, so the controls
                                // are re-enabled whatever happens.
                                busy = false
                            }
                        }
                    }
                },
                enabled = !busy && (sent || (text.isNotBlank() && text.length <= 10_000)),
                modifier = Modifier.testTag("feedback.send"),
            ) { Text(if (sent) "完成" else if (busy) "发送中" else "发送") }
        },
        dismissButton = {
            if (!sent) TextButton(onClick = onDismiss, enabled = !busy) { Text("取消") }
        },
    )
}
