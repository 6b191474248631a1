package app.valmeto.mobile

import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import im.valmeto.shared.WireCodec
import java.text.DateFormat
import java.util.Date
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/** One message of the assistant: the student's on the right (the latest one with its actions), the AI's in a card. */
@Composable
fun AiMessage(message: AiChatMessage, modifier: Modifier, motion: Boolean, latestFromUser: Boolean) {
    Column(if (motion) modifier.animateContentSize() else modifier) {
        if (message.fromUser) ChatUserBubble(message.id, message.text, latestFromUser)
        else NoteChatBubble(false) { Text(message.text, color = if (message.error) MaterialTheme.colorScheme.error else if (message.pending) muted else ink) }
    }
}

/** The app's recognition gateway for the signed-in owner, or null without one. */
internal fun ValmetoViewModel.recognitionGateway(): AiRecognitionGateway? = currentBackgroundOwner(appContext)?.let { AiQueueRecognitionGateway(this, it) }

/** The owner's assistant messages, kept in the AI history and shown. */
private fun ValmetoViewModel.showAiMessages(owner: String, messages: List<AiChatMessage>) {
    runCatching { aiHistoryStore.saveMessages(owner, messages) }.onFailure { reportHistorySaveFailure() }
    aiMessageState = messages
}

/**
 * What an assistant result proposes, as a preview: a command's changed snapshot (applied with the
 * settings kept), or the courses recognized in an image or file; null when it proposes nothing.
 */
internal fun ValmetoViewModel.aiResultPreview(kind: String, result: JSONObject, jobId: String): ImportPreview? {
    if (kind == "command") {
        if ((result.optJSONArray("changes")?.length() ?: 0) == 0) return null
        val snapshot = DataJson.decode(result.getJSONObject("snapshot").toString(), false)
        return ImportPreview(snapshot.courses, emptyList(), backup = snapshot, jobId = jobId, aiTask = true)
    }
    val lines = result.optJSONArray("courses") ?: JSONArray()
    val courses = (0 until lines.length()).map { WireCodec.decodeCourse(lines.getString(it), UUID.randomUUID().toString()).native() }
    return if (courses.isEmpty()) null else ImportPreview(courses, emptyList(), jobId = jobId)
}

/**
 * Takes the owner's finished command and image tasks, oldest first: each answer replaces its pending
 * message; the first one that proposes changes opens the preview, and the rest wait for the return.
 */
private suspend fun ValmetoViewModel.takeAssistantResults(owner: String, onNavigate: (String) -> Unit) {
    for (task in aiTasks.filter { it.kind in setOf("command", "image") && !it.busy && it.state != "retry" }) {
        if (aiWork.task(task) == null) continue
        if (task.state == "result") {
            val result = fetchAiTaskResult(task)
            val preview = aiResultPreview(task.kind, result, task.requestId)
            val text = if (task.kind == "command") result.optString("reply") else if (preview == null) "未识别到课程" else "识别到 ${preview.courses.size} 节课程，请在预览中核对"
            showAiMessages(owner, resolveAiPending(aiMessageState, AiChatMessage(false, text, taskId = task.requestId)))
            aiHistoryStore.tasks(owner).find { it.id == task.requestId }?.let { saveAiTask(owner, it.copy(snapshot = result.toString())) }
            consumeAiTask(task)
            if (preview != null) {
                aiTaskHistory = aiHistoryStore.tasks(owner)
                return openPreview(preview, onNavigate)
            }
        } else {
            showAiMessages(owner, resolveAiTaskStatus(aiMessageState, task.requestId, task.message.ifBlank { if (task.state == "cancelled") "已停止" else task.code }, true))
            if (task.kind == "image") AiImportContext(appContext).clear(owner, task.requestId)
            consumeAiTask(task)
        }
    }
    aiTaskHistory = aiHistoryStore.tasks(owner)
}

/** The `recognize` route (dock "识别"): the AI assistant, pictures and files to recognize, and the way to the other imports. */
@Composable
fun RecognizeScreen(vm: ValmetoViewModel, onNavigate: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val owner = currentBackgroundOwner(context)
    var command by rememberSaveable { mutableStateOf("") }
    val busy = vm.aiTasks.filter { it.kind in setOf("command", "image") && it.busy }
    val motion = remember { Settings.Global.getFloat(context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) > 0f }
    LaunchedEffect(owner) { vm.consumeAiBackgroundResults() }
    LaunchedEffect(owner, vm.aiTasks) { if (owner != null && vm.aiHistoryOwner == owner) runCatching { vm.takeAssistantResults(owner, onNavigate) }.onFailure { vm.setMessage(it.message) } }
    // While a request is in the queue, its state is read again every few seconds.
    LaunchedEffect(busy.isNotEmpty()) { while (busy.isNotEmpty()) { delay(2_000); vm.consumeAiBackgroundResults() } }

    /** Sends a request (start gives its request id) with the student's message and a pending answer. */
    fun post(text: String, start: suspend (String) -> String) {
        if (owner == null) return vm.setMessage("请先登录以使用 AI 助手")
        scope.launch {
            runCatching { start(owner) }.onSuccess { requestId ->
                vm.showAiMessages(owner, vm.aiMessageState + AiChatMessage(true, text, taskId = requestId) + AiChatMessage(false, "正在处理…", taskId = requestId, pending = true))
                vm.consumeAiBackgroundResults()
            }.onFailure { vm.setMessage(it.message) }
        }
    }
    val photo = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) post("[图片]") { vm.recognizeImage(uri, it, UUID.randomUUID().toString()).requestId }
    }
    val file = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        val name = uri?.lastPathSegment?.substringAfterLast('/') ?: return@rememberLauncherForActivityResult
        post("[文件] $name") {
            val bytes = context.contentResolver.openInputStream(uri)?.use { input -> input.readBytes() } ?: error("文件无法读取")
            AiQueueRecognitionGateway(vm, it).recognize(bytes, context.contentResolver.getType(uri) ?: "application/octet-stream", name).jobId
        }
    }
    fun send() {
        val text = command.trim()
        // The conversation so far, before this message, as the request's history.
        val history = JSONArray(vm.aiMessageState.filter { !it.pending && !it.error }.map { JSONObject().put("role", if (it.fromUser) "user" else "assistant").put("content", it.text) })
        post(text) { UUID.randomUUID().toString().also { id -> vm.submitAiCommandTask(it, history, text, vm.data, id) } }
        command = ""
    }

    val items = vm.aiMessageState.withIndex().toList()
    val list = rememberLazyListState()
    LaunchedEffect(items.size) { if (items.isNotEmpty()) list.animateScrollToItem(items.size - 1) }
    Column(Modifier.fillMaxSize()) {
        ScreenHeading("识别", onBack = { onNavigate("home") }) {
            TextButton({ onNavigate("ai_history") }) { Text("AI 历史") }
            TextButton({ onNavigate("import_hub") }) { Text("导入课表") }
        }
        LazyColumn(Modifier.weight(1f), list, PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            if (items.isEmpty()) item { Text(if (owner == null) "登录后即可让 AI 调整课表、识别课表图片和文件。" else "告诉 AI 要怎样调整课表，或发一张课表图片、一个文件。", color = muted) }
            items(items.size, RecognitionItemKeys({ (it as IndexedValue<*>).value.let { m -> (m as AiChatMessage).id } }, items),
                RecognitionItemContentTypes(RecognitionItemsDefaultKey, items)) { RecognitionItemContent(items, motion, items)(this, it) }
        }
        Column(Modifier.padding(start = 16.dp, end = 16.dp, bottom = LocalDockInset.current + 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(command, { command = it }, Modifier.fillMaxWidth(), label = { Text("告诉 AI 要怎样调整课表") })
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                GlassButton(::send, enabled = command.isNotBlank()) { Text("发送") }
                GlassOutlinedButton({ photo.launch("image/*") }) { Text("图片") }
                GlassOutlinedButton({ file.launch(arrayOf("*/*")) }) { Text("文件") }
                if (busy.isNotEmpty()) TextButton({ scope.launch { vm.recognitionGateway()?.cancel(busy.last().requestId) } }) { Text("停止") }
            }
        }
    }
}

/** The `ai_history` route: the owner's AI tasks, newest first; each reopens its result. */
@Composable
fun AiHistoryScreen(vm: ValmetoViewModel, onNavigate: (String) -> Unit) {
    val status = mapOf("running" to "进行中", "result" to "已完成", "applied" to "已应用", "failed" to "失败", "cancelled" to "已停止")
    fun reopen(record: AiTaskRecord) {
        val preview = record.snapshot.ifBlank { null }?.let { runCatching { vm.aiResultPreview(record.kind, JSONObject(it), record.id) }.getOrNull() }
        if (preview != null) vm.openPreview(preview, onNavigate) else onNavigate("recognize")
    }
    Column(Modifier.fillMaxSize()) {
        ScreenHeading("AI 历史", onBack = { onNavigate("recognize") })
        LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            if (vm.aiTaskHistory.isEmpty()) item { Text("还没有 AI 任务", color = muted) }
            items(vm.aiTaskHistory.reversed(), key = AiTaskRecord::id) { record ->
                WhiteCard(Modifier.clickable { reopen(record) }) {
                    Text(record.title, style = MaterialTheme.typography.titleSmall)
                    Text((status[record.status] ?: record.status) + " · " + DateFormat.getDateTimeInstance().format(Date(record.updatedAt)), color = muted)
                    if (record.details.isNotBlank()) Text(record.details, color = MaterialTheme.colorScheme.error)
                }
            }
        }
    }
}
