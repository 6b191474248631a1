/*
 * Renders the notebook library and one notebook's detail screen in Compose. The fixed pieces of
 * UI, such as icons, labels and button texts, are kept as private composable lambdas and passed
 * into content slots. The library reads the owner's books from workspace.store, filters and pairs
 * them, and opens one by setting model.notebookId before navigating to notebook_detail. The detail
 * screen looks that id up again and reloads sources, imports and chat turns whenever
 * NotebookStore.revision changes. It shows them on a two-page pager, with dialogs driven by small
 * MutableState holders. Messages for the user all go through one notice state rendered by
 * NotebookNotice, and a "guest" owner is sent to the account route instead of changing notebooks.
 */
package app.valmeto.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.style.TextOverflow
import java.time.Instant
import java.time.ZoneId
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import java.util.UUID
import kotlinx.coroutines.launch
import org.json.JSONObject
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Heading button of the library screen, with a shorter label than newNotebookButtonContent, which
 * closes the list.
 */
private val newButtonContent: @Composable RowScope.() -> Unit = {
    DesignIcon("plus")
    Spacer(Modifier.width(6.dp))
    Text(recordingCopy("新建笔记", "New"), fontSize = 13.sp)
}

/**
 * Shown inside a WhiteCard through libraryIntroItem as the first row of the library list.
 */
private val libraryIntroContent: @Composable ColumnScope.() -> Unit = {
    Text(
        recordingCopy("让录音成为知识的一部分", "Turn recordings into knowledge"),
        style = MaterialTheme.typography.titleSmall,
    )
    Text(
        recordingCopy(
            "课堂总结与会议纪要可直接加入笔记本，和文件、网络资料一起提问。资料与对话保存在本机，并按账号隔离。",
            "Add class summaries and meeting notes alongside files and web sources. Sources and chat are stored locally by account.",
        ),
        color = muted,
        fontSize = 12.sp,
        lineHeight = 18.sp,
    )
}

/**
 * The LazyItemScope receiver matches the item { } block of a lazy list. Giving it as a separate
 * val keeps the card's content shared with any other caller of libraryIntroContent.
 */
private val libraryIntroItem: @Composable LazyItemScope.() -> Unit = {
    WhiteCard(content = libraryIntroContent)
}

private val closeIcon: @Composable () -> Unit = {
    AppIcon(Icons.Filled.Close, recordingCopy("关闭", "Close"))
}

/**
 * Label slot of the single text field in NotebookNameDialog.
 */
private val nameLabel: @Composable () -> Unit = {
    Text(recordingCopy("名称", "Name"))
}

/**
 * Cancel text for renaming; creating a notebook uses cancelNotebookText, which has the same
 * wording.
 */
private val cancelButtonText: @Composable RowScope.() -> Unit = {
    Text(recordingCopy("取消", "Cancel"))
}

private val saveButtonText: @Composable RowScope.() -> Unit = {
    Text(recordingCopy("保存", "Save"))
}

/**
 * Confirm text of NotebookNotice, whose click clears both the local notice and the workspace
 * message.
 */
private val okButtonText: @Composable RowScope.() -> Unit = {
    Text(recordingCopy("知道了", "OK"))
}

private val notebookNoticeTitle: @Composable () -> Unit = {
    Text(recordingCopy("笔记提示", "Notebook notice"))
}

/**
 * Only reached when model.notebookId matches none of the owner's books.
 */
private val backToNotebooksText: @Composable RowScope.() -> Unit = {
    Text(recordingCopy("返回笔记本", "Back to notebooks"))
}

private val backIcon: @Composable () -> Unit = {
    AppIcon(Icons.Filled.ArrowBack, recordingCopy("返回", "Back"))
}

private val renameIcon: @Composable () -> Unit = {
    AppIcon(Icons.Filled.Edit, recordingCopy("重命名", "Rename"))
}

/**
 * The type list and 8 MB limit are only displayed here; nothing in this screen checks them.
 */
private val supportedTypesText: @Composable LazyItemScope.() -> Unit = {
    Text(
        recordingCopy(
            "支持 TXT / MD / CSV / DOCX / XLSX、文字 PDF 和 JPG / PNG / WEBP，单文件最多 8 MB。向左滑动进入问答。",
            "TXT / MD / CSV / DOCX / XLSX, text PDFs and JPG / PNG / WEBP, up to 8 MB. Swipe left to chat.",
        ),
        color = muted,
        fontSize = 12.sp,
        lineHeight = 18.sp,
    )
}

private val continueOriginalTaskText: @Composable RowScope.() -> Unit = {
    Text(recordingCopy("继续查询原任务", "Continue original task"))
}

/**
 * Label of the button that calls importState with true for a pending import.
 */
private val removePendingItemText: @Composable RowScope.() -> Unit = {
    Text(recordingCopy("移除待处理项，稍后重新添加", "Remove pending item"))
}

private val removeSourceIcon: @Composable () -> Unit = {
    AppIcon(Icons.Filled.Close, recordingCopy("移除此资料", "Remove source"))
}

/**
 * Content of the header IconButton that scrolls the pager to page 1; the Box centres the small
 * chevron within the button's bounds.
 */
private val swipeLeftHint: @Composable () -> Unit = {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        AppIcon(
            Icons.Filled.ChevronRight,
            recordingCopy("向左滑动进入问答", "Swipe left to chat"),
            modifier = Modifier.size(18.dp),
            tint = ink,
        )
    }
}

/**
 * Wrapped into a card by learnPromptItem and shown on the chat page while there is nothing to
 * list.
 */
private val learnPromptContent: @Composable ColumnScope.() -> Unit = {
    Text(
        recordingCopy("你想从这些资料中了解什么？", "What would you like to learn from these sources?"),
        style = MaterialTheme.typography.titleMedium,
    )
    Text(
        recordingCopy(
            "可以比较不同文件、梳理课堂重点或总结会议结论。回答会引用资料，缺少依据时会说明。",
            "Compare sources, review a class or summarize a meeting. Answers cite sources and identify missing evidence.",
        ),
        color = muted,
    )
}

private val learnPromptItem: @Composable LazyItemScope.() -> Unit = {
    WhiteCard(content = learnPromptContent)
}

private val continueRetryText: @Composable RowScope.() -> Unit = {
    Text(recordingCopy("继续查询 / 重试", "Continue / retry"))
}

private val findSourcesText: @Composable () -> Unit = { Text(recordingCopy("查找公开资料", "Find public sources")) }

private val researchTopicText: @Composable () -> Unit = { Text(recordingCopy("想研究什么？", "Research topic")) }

private val searchAndAddText: @Composable RowScope.() -> Unit = {
    Text(recordingCopy("搜索并添加", "Search and add"))
}

/**
 * Title of the removal confirmation that NotebookDetailScreen opens when a source row sets
 * removing to an id.
 */
private val removeSourceQuestion: @Composable () -> Unit = { Text(recordingCopy("移除此资料？", "Remove this source?")) }

private val removeText: @Composable RowScope.() -> Unit = {
    Text(recordingCopy("移除", "Remove"))
}

private val futureQuestionsText: @Composable () -> Unit = {
    Text(
        recordingCopy(
            "以后的提问不再使用它，历史回答和录音原件仍然保留。",
            "Future questions won't use it. Previous answers and original recordings are kept.",
        )
    )
}

private val cancelRemoveText: @Composable RowScope.() -> Unit = {
    Text(recordingCopy("取消", "Cancel"))
}

private val closeDialogIcon: @Composable () -> Unit = {
    AppIcon(Icons.Filled.Close, recordingCopy("关闭", "Close"))
}

/**
 * Body of the confirmation opened when freshRetry holds a turn id; confirming asks the turn's
 * question again.
 */
private val retryNoticeText: @Composable () -> Unit = {
    Text(
        recordingCopy(
            "此前任务已失败或缓存过期，重新调用会使用 AI token。资料仍采用原问题的快照。",
            "The previous task failed or expired. A fresh request uses AI tokens and the original source snapshot.",
        )
    )
}

private val cancelRetryText: @Composable RowScope.() -> Unit = {
    Text(recordingCopy("取消", "Cancel"))
}

private val retryText: @Composable RowScope.() -> Unit = {
    Text(recordingCopy("确认重试", "Retry"))
}

private val askAgainText: @Composable () -> Unit = { Text(recordingCopy("重新提问？", "Ask again?")) }

/**
 * Shown on the sources page when the user has no recording with a summary or transcript.
 */
private val completeFirstText: @Composable LazyItemScope.() -> Unit = {
    Text(recordingCopy("先在录音页完成转写与总结", "Complete transcription and notes first"))
}

private val cancelOutlinedText: @Composable RowScope.() -> Unit = {
    Text(recordingCopy("取消", "Cancel"))
}

private val searchIcon: @Composable () -> Unit = {
    DesignIcon("search", tint = muted)
}

private val searchNotebooksText: @Composable () -> Unit = {
    Text(recordingCopy("搜索笔记本", "Search notebooks"))
}

private val noMatchingNotebooksText: @Composable LazyItemScope.() -> Unit = {
    Text(recordingCopy("还没有匹配的笔记本，可以在下方新建", "No matching notebooks. Create one below."), color = muted)
}

private val cancelNotebookText: @Composable RowScope.() -> Unit = {
    Text(recordingCopy("取消", "Cancel"))
}

/**
 * Closing button of the library list; it calls the same create() as the heading button.
 */
private val newNotebookButtonContent: @Composable RowScope.() -> Unit = {
    DesignIcon("plus")
    Spacer(Modifier.width(6.dp))
    Text(recordingCopy("新建笔记本", "New notebook"))
}

// The notebook screens: the library (route notebooks) and a notebook (route notebook_detail).

/** The signed-in account, or "guest". */
internal val ValmetoViewModel.notebookOwner: String get() = cloudSession?.userId ?: "guest"

/**
 * Card for one notebook in a library row, opened through onOpen. The second line joins the source
 * count with the creation date, taken from book.createdAt epoch millis in the device's default
 * zone. For example, createdAt 0 reads 1970-01-01 in a UTC zone but 1969-12-31 in any zone west of
 * it. The title is cut to two lines with an ellipsis.
 */
@Composable
fun NotebookBookCard(book: ResearchBook, sourceCount: Int, modifier: Modifier = Modifier, onOpen: () -> Unit) {
    GlassSurface(modifier, onClick = onOpen) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            DesignIcon("notebook", tint = iconColor)
            Text(book.title, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleSmall)
            Text(recordingCopy("$sourceCount 份资料", "$sourceCount sources") + " · " + Instant.ofEpochMilli(book.createdAt).atZone(ZoneId.systemDefault()).toLocalDate(), color = muted, fontSize = 11.sp)
        }
    }
}

/** The name dialog of a new notebook (book null) or a renamed one; a refusal shows its message. */
@Composable
internal fun NotebookNameDialog(book: ResearchBook?, onDismiss: () -> Unit, onSave: (String) -> Unit) {
    // Keyed on book, so opening the dialog for another notebook resets the field to that title; a
    // new notebook starts empty.
    var name by remember(book) { mutableStateOf(book?.title.orEmpty()) }
    // Input is cut to 80 characters, and Save is enabled only when the name is not blank, though
    // the name is passed on untrimmed. onSave does not close the dialog; callers close it only on
    // success, so a refusal leaves the typed name in place.
    GlassAlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (book == null) recordingCopy("新建笔记本", "New notebook") else recordingCopy("重命名", "Rename")) },
        text = { OutlinedTextField(name, { name = it.take(80) }, label = nameLabel, singleLine = true) },
        confirmButton = { TextButton({ onSave(name) }, enabled = name.isNotBlank(), content = saveButtonText) },
        dismissButton = { TextButton(onDismiss, content = if (book == null) cancelNotebookText else cancelButtonText) },
    )
}

/** The notebook's notice (a refusal, or the workspace's last message for this account). */
@Composable
internal fun NotebookNotice(workspace: NotebookWorkspace, owner: String, notice: MutableState<String>) {
    // A local notice takes priority. Otherwise the workspace message is shown only when its
    // messageOwner is this owner. For example, with notice "" and a message owned by "guest" while
    // the owner is "u1", text is empty and no dialog appears.
    val text = notice.value.ifBlank { workspace.message.takeIf { workspace.messageOwner == owner }.orEmpty() }
    if (text.isBlank()) return
    // Both dismissal paths clear the local notice and call workspace.inform with an empty text for
    // this owner. Clearing only notice.value would let the workspace message show again on the
    // next composition.
    GlassAlertDialog(
        onDismissRequest = { notice.value = ""; workspace.inform(owner, "") },
        title = notebookNoticeTitle,
        text = { Text(text) },
        confirmButton = { TextButton({ notice.value = ""; workspace.inform(owner, "") }, content = okButtonText) },
    )
}

@Composable
fun NotebookLibraryScreen(model: ValmetoViewModel, onNavigate: (String) -> Unit) {
    val workspace = model.notebooks
    val owner = model.notebookOwner
    // Keyed on owner and NotebookStore.revision, so the list is read again after a store change or
    // an account switch.
    val books = remember(owner, NotebookStore.revision) { workspace.store.books(owner) }
    var query by remember { mutableStateOf("") }
    var creating by remember { mutableStateOf(false) }
    val notice = remember { mutableStateOf("") }
    // A guest gets a notice and is sent to the account route; signed-in owners open the name
    // dialog.
    fun create() { if (owner == "guest") { notice.value = "请先登录以使用笔记本"; onNavigate("account") } else creating = true }
    // Titles are matched against the trimmed query ignoring case, and a blank query keeps every
    // book. Pairs form the two-column grid, so five books give rows of 2, 2 and 1.
    val rows = books.filter { it.title.contains(query.trim(), ignoreCase = true) }.chunked(2)
    // The id is stored on the model before navigating because NotebookDetailScreen finds its book
    // through model.notebookId.
    val row = remember(rows, owner) { NotebookLibraryRowItem(rows, workspace, owner) { model.notebookId = it; onNavigate("notebook_detail") } }
    Column(Modifier.fillMaxSize()) {
        ScreenHeading(recordingCopy("笔记", "Notebooks"), onBack = { onNavigate("home") }) {
            GlassButton(::create, contentPadding = PaddingValues(horizontal = 12.dp), content = newButtonContent)
        }
        // The 120 dp bottom padding keeps the last row and the closing button clear of content
        // drawn over the bottom of the screen.
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp, 8.dp, 16.dp, 120.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            item(content = libraryIntroItem)
            item { OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth(), label = searchNotebooksText, leadingIcon = searchIcon, singleLine = true) }
            // Covers both an account with no notebooks and a query that matches none.
            if (rows.isEmpty()) item(content = noMatchingNotebooksText)
            // A row's key joins the ids of its books with the default ", " separator, so a pair
            // with ids a and b has key "a, b".
            items(rows.size, NotebookLibraryItemKey({ (it as List<*>).joinToString { book -> (book as ResearchBook).id } }, rows), NotebookLibraryItemContentType(NotebookLibraryNullKey, rows)) { row(this, it) }
            item { GlassOutlinedButton(::create, Modifier.fillMaxWidth(), content = newNotebookButtonContent) }
        }
    }
    // Errors from store.create keep the dialog open and show their message, or a fixed fallback
    // when the exception has none.
    if (creating) NotebookNameDialog(null, { creating = false }) { name ->
        runCatching { workspace.store.create(owner, name) }.onSuccess { creating = false }.onFailure { notice.value = it.message ?: "笔记本未创建" }
    }
    NotebookNotice(workspace, owner, notice)
}

/**
 * One source row, with an icon chosen by kind: recordings, web pages, and a generic file icon for
 * every other kind. The meta line shows the kind and the length of the stored text, so a
 * 1200-character text reads "· 1200 chars". The remove button only writes the source id into
 * removingDelegate; the confirmation dialog in NotebookDetailScreen performs the removal, and busy
 * disables the button.
 */
@Composable
fun NotebookDetailSourceContent(source: ResearchSource, busy: Boolean, removingDelegate: MutableState<String?>) {
    Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
        DesignIcon(when (source.kind) { SourceKind.RECORDING -> "audio-lines"; SourceKind.WEB -> "globe"; else -> "file" }, tint = iconColor)
        Column(Modifier.weight(1f).padding(horizontal = 10.dp)) {
            Text(source.title, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleSmall)
            Text(source.kind + " · " + source.text.length + recordingCopy(" 字", " chars"), color = muted, fontSize = 11.sp)
        }
        IconButton({ removingDelegate.value = source.id }, enabled = !busy, content = removeSourceIcon)
    }
}

/**
 * Pending-import row. body must hold a JSON object string, since JSONObject throws on anything
 * else; it is parsed once per body value. The title is the filename, or the search query when
 * filename is empty. "Reading" appears only while the status is pending and the workspace is busy;
 * otherwise the task is reported as kept. Both buttons are disabled while busy.
 */
@Composable
fun NotebookDetailImportContent(workspace: NotebookWorkspace, owner: String, importItem: NotebookImport, busy: Boolean) {
    val body = remember(importItem.body) { JSONObject(importItem.body) }
    Text(body.optString("filename").ifBlank { body.optString("query") }, style = MaterialTheme.typography.titleSmall)
    Text(if (importItem.status == "pending" && busy) recordingCopy("正在解析资料…", "Reading the source…") else recordingCopy("资料暂未解析完成，原任务已保留", "Not read yet; the task is kept"), color = muted, fontSize = 12.sp)
    GlassButton({ workspace.runImport(owner, importItem) }, enabled = !busy, content = continueOriginalTaskText)
    GlassOutlinedButton({ workspace.store.importState(owner, importItem.id, true) }, enabled = !busy, content = removePendingItemText)
}

@Composable
fun NotebookDetailScreen(model: ValmetoViewModel, onNavigate: (String) -> Unit) {
    val workspace = model.notebooks
    val owner = model.notebookOwner
    val revision = NotebookStore.revision
    // The book is found again by id on every revision, so renames appear and a deleted notebook
    // falls into the null branch.
    val book = remember(owner, model.notebookId, revision) { workspace.store.books(owner).firstOrNull { it.id == model.notebookId } }
    // Returns before any state or dialog is set up, so the fallback shows only a way back to the
    // library.
    if (book == null) {
        Column(Modifier.fillMaxSize().padding(16.dp)) { TextButton({ onNavigate("notebooks") }, content = backToNotebooksText) }
        return
    }
    val busy = workspace.busy
    val sources = remember(book, revision) { workspace.store.sources(owner, book.id) }
    // Also keyed on busy, so the pending list is read again when a running import ends.
    val imports = remember(book, revision, busy) { workspace.store.imports(owner, book.id) }
    // If notebookLesson throws, note is null, and the chat page shows the prompt card with no
    // turns.
    val note = remember(book, sources) { runCatching { notebookLesson(book, sources) }.getOrNull() }
    // A question that fails at once sets busy and clears it within one frame; its message still changes.
    val turns = remember(note, busy, revision, workspace.message) { note?.let { workspace.history.turns(owner, it) }.orEmpty() }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val notice = remember { mutableStateOf("") }
    val turnNotice = remember { mutableStateOf<String?>(null) }
    val preparing = remember { mutableStateOf(false) }
    val inspect = remember { mutableStateOf<ResearchSource?>(null) }
    val removing = remember { mutableStateOf<String?>(null) }
    val freshRetry = remember { mutableStateOf<String?>(null) }
    var renaming by remember { mutableStateOf(false) }
    var addingRecordings by remember { mutableStateOf(false) }
    var searching by remember { mutableStateOf(false) }
    var topic by remember { mutableStateOf("") }
    var question by remember { mutableStateOf("") }
    // Page 0 holds the sources and page 1 the chat.
    val pager = rememberPagerState { 2 }
    // Only recordings with a summary or transcript can be added; an empty result also shows
    // completeFirstText.
    val processed = model.savedData.notes.filter { it.summary.isNotBlank() || it.transcript.isNotBlank() }
    // A cancelled pick gives a null uri and does nothing. Otherwise importPickedFile runs in the
    // screen's coroutine scope with preparing, which disables the file button while it works.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        if (uri != null) scope.launch { importPickedFile(preparing, context, uri, owner, { onNavigate("account") }, workspace, book.id, notice) }
    }
    // Returns false for a guest and, as a side effect, sets the sign-in notice and navigates to
    // account; every add action checks it first.
    fun signedIn() = (owner != "guest").also { if (!it) { notice.value = "请先登录以使用笔记本"; onNavigate("account") } }
    // Rebuilt on each composition with the current sources and busy flag; opening a recording
    // stores its id in model.detailNoteId before navigating to record_detail.
    val sourceRow = NotebookDetailSourceItem(sources, model, { id -> model.detailNoteId = id; onNavigate("record_detail") }, inspect, turnNotice, busy, removing)
    val importRow = NotebookDetailImportItem(imports, workspace, owner, busy)
    Column(Modifier.fillMaxSize()) {
        ScreenHeading(book.title, onBack = { onNavigate("notebooks") }) { IconButton({ renaming = true }, content = renameIcon) }
        HorizontalPager(pager, Modifier.weight(1f)) { page ->
            if (page == 0) LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp, 8.dp, 16.dp, 120.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                item {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        GlassButton({ if (signedIn()) addingRecordings = true }, enabled = !busy) { Text(recordingCopy("添加录音", "Add recordings")) }
                        GlassOutlinedButton({ if (signedIn()) picker.launch(arrayOf("*/*")) }, enabled = !busy && !preparing.value) { Text(recordingCopy("添加文件", "Add file")) }
                        GlassOutlinedButton({ if (signedIn()) searching = true }, enabled = !busy, content = { findSourcesText() })
                        IconButton({ scope.launch { pager.animateScrollToPage(1) } }, content = swipeLeftHint)
                    }
                }
                item(content = supportedTypesText)
                if (processed.isEmpty()) item(content = completeFirstText)
                // Pending imports are listed above the imported sources, each keyed by its own id.
                items(imports.size, NotebookDetailItemKey({ (it as NotebookImport).id }, imports), NotebookDetailItemContentType(NotebookDetailNullContentType, imports)) { with(importRow) { invoke(it) } }
                items(sources.size, NotebookDetailItemKey({ (it as ResearchSource).id }, sources), NotebookDetailItemContentType(NotebookDetailNullContentType, sources)) { with(sourceRow) { invoke(it) } }
            } else LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp, 8.dp, 16.dp, 120.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // The prompt is also shown when turns exist but note is null, because each turn
                // row needs a note.
                if (turns.isEmpty() || note == null) item(content = learnPromptItem)
                else {
                    val turnRow = NotebookDetailNoteTurnItem(turns, turns, note, busy, workspace, owner, book, freshRetry, turnNotice)
                    items(turns.size, NotebookDetailItemKey({ (it as NoteInsightTurn).id }, turns), NotebookDetailItemContentType(NotebookDetailNullContentType, turns)) { with(turnRow) { invoke(it) } }
                }
                item {
                    // The question is cut to 2000 characters.
                    OutlinedTextField(question, { question = it.take(2000) }, Modifier.fillMaxWidth(), label = { Text(recordingCopy("提问", "Ask")) })
                    // The field is cleared only when workspace.ask returns normally; a thrown
                    // error keeps the question and shows its message.
                    GlassButton({ runCatching { workspace.ask(owner, book, question) }.onSuccess { question = "" }.onFailure { notice.value = it.message ?: "" } }, enabled = !busy && question.isNotBlank()) { Text(recordingCopy("发送", "Send")) }
                }
            }
        }
    }
    // Rows report through turnNotice. This effect moves the text into the shared notice and resets
    // turnNotice to null, so the same message can be raised again later.
    LaunchedEffect(turnNotice.value) { turnNotice.value?.let { notice.value = it; turnNotice.value = null } }
    if (renaming) NotebookNameDialog(book, { renaming = false }) { name ->
        runCatching { workspace.store.rename(owner, book.id, name) }.onSuccess { renaming = false }.onFailure { notice.value = it.message ?: "未能重命名" }
    }
    // The dialog receives the processed recordings and the set of recording ids already used by
    // this notebook's sources. Its final lambda closes it.
    if (addingRecordings) AddRecordingsToNotebookDialog(model, processed, sources.mapNotNull { it.recordingId }.toSet(), { notes ->
        runCatching { workspace.addRecordings(owner, book.id, notes) }.onFailure { notice.value = it.message ?: "资料尚未添加" }
    }) { addingRecordings = false }
    // Confirming closes the dialog first, then starts a search import. The request is a JSON
    // object with a random requestId, action "search" and the trimmed topic. topic is not cleared,
    // so reopening shows the last search.
    if (searching) GlassAlertDialog(
        onDismissRequest = { searching = false },
        title = findSourcesText,
        text = { OutlinedTextField(topic, { topic = it.take(200) }, label = researchTopicText, singleLine = true) },
        confirmButton = { TextButton({ searching = false; startImport(owner, { onNavigate("account") }, workspace, book.id, notice, JSONObject().put("requestId", UUID.randomUUID().toString()).put("action", "search").put("query", topic.trim())) }, enabled = topic.isNotBlank(), content = searchAndAddText) },
        dismissButton = { GlassOutlinedButton({ searching = false }, content = cancelOutlinedText) },
    )
    // The source is removed only here, after confirmation; both buttons reset removing so the
    // dialog closes.
    removing.value?.let { id ->
        GlassAlertDialog(
            onDismissRequest = { removing.value = null },
            title = removeSourceQuestion,
            text = futureQuestionsText,
            confirmButton = { TextButton({ workspace.store.remove(owner, book.id, id); removing.value = null }, content = removeText) },
            dismissButton = { TextButton({ removing.value = null }, content = cancelRemoveText) },
        )
    }
    // Source text is split at blank lines into blocks, and empty pieces are dropped. For example,
    // "a\n\nb\n\n\n\nc" gives "a", "b", "" and "c", which becomes three blocks. The list is capped
    // at 420 dp so long sources scroll inside the dialog.
    inspect.value?.let { source ->
        val blocks = remember(source) { source.text.split("\n\n").filter { it.isNotBlank() }.map { NoteDocumentBlock(it) } }
        val blockRow = remember(blocks) { NotebookDetailBlockItem(blocks) }
        GlassAlertDialog(
            onDismissRequest = { inspect.value = null },
            title = { Text(source.title) },
            text = { LazyColumn(Modifier.heightIn(max = 420.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) { items(blocks.size, contentType = NotebookDetailItemContentType(NotebookDetailNullContentType, blocks)) { blockRow(this, it) } } },
            confirmButton = { IconButton({ inspect.value = null }, content = closeDialogIcon) },
        )
    }
    // The turn is looked up among the current turns. If it is no longer there, confirming only
    // closes the dialog; otherwise its original question is asked again, and a thrown error goes
    // to the notice.
    freshRetry.value?.let { id ->
        val turn = turns.firstOrNull { it.id == id }
        GlassAlertDialog(
            onDismissRequest = { freshRetry.value = null },
            title = askAgainText,
            text = retryNoticeText,
            confirmButton = { TextButton({ freshRetry.value = null; turn?.let { runCatching { workspace.ask(owner, book, it.question) }.onFailure { e -> notice.value = e.message ?: "" } } }, content = retryText) },
            dismissButton = { TextButton({ freshRetry.value = null }, content = cancelRetryText) },
        )
    }
    // Rendered last, so a notice raised by any dialog above appears over them.
    NotebookNotice(workspace, owner, notice)
}

