/*
 * Shows one recording's note: its summary paragraphs, key points, review questions, action items
 * with ticks, a card to regenerate the summary, and the questions asked about it with a bar to ask
 * more. A question goes through askRecordingQuestion into the AI queue. A LaunchedEffect keyed on
 * the queue then runs takeRecordingResults, which writes finished answers into the turns store and
 * new summaries into saved data, and reload copies the stored turns into the chat state. While any
 * task of the note is busy, the queue is read again every 2 seconds. Three dialogs sit after the
 * list and open when their flags are set: the charge confirmation, the course link and the fresh
 * retry.
 */
package app.valmeto.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.valmeto.shared.NoteSections
import im.valmeto.shared.ServiceContract
import im.valmeto.shared.TodoRules
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/** The note's content (all but its id, dates and audio) as a hex SHA-256: an answer or map made from other content no longer matches. */
fun noteContentDigest(note: LessonNote): String =
    sha256Text(listOf(note.title, note.summary, note.keyPoints.joinToString("\n"), note.actionItems.joinToString("\n"), note.transcript).joinToString("\u0000"))

/** The body of a regenerated summary (and of its quote): a fresh request id, the note, the language and the student's requirements. */
fun summaryRequest(note: LessonNote, language: String, requirements: String, allowCharge: Boolean): JSONObject = JSONObject()
    .put("requestId", UUID.randomUUID().toString()).put("note", NoteExchange.encodeNote(note, false))
    .put("language", language).put("requirements", requirements.trim()).put("allowCharge", allowCharge)

/** A note's text as blocks: "#" lines are headings, "-"/"•" lines bullets, other lines paragraphs. */
fun noteDocumentBlocks(text: String): List<NoteDocumentBlock> = text.lines().filter { it.isNotBlank() }.map { line ->
    val trimmed = line.trim()
    // The "#" test comes first, so "## Intro" becomes a heading "Intro" of level 2. "- milk"
    // becomes a bullet "milk", while "-milk" with no space stays a paragraph. Lines are trimmed
    // before testing, so indented markers still count, and blank lines were dropped above.
    when {
        // The level is the count of leading '#' characters: "### x" gives 3. A lone "#" gives a
        // heading with empty text at level 1.
        trimmed.startsWith("#") -> NoteDocumentBlock(trimmed.trimStart('#').trim(), "heading", trimmed.takeWhile { it == '#' }.length)
        trimmed.startsWith("- ") || trimmed.startsWith("• ") -> NoteDocumentBlock(trimmed.drop(2), "bullet")
        else -> NoteDocumentBlock(trimmed)
    }
}

/**
 * Level 1 headings use 18sp and deeper ones 16sp; bullets get their "• " marker back because the
 * parser stripped it.
 */
@Composable
fun NoteDocumentText(text: String) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        noteDocumentBlocks(text).forEach { block ->
            when (block.kind) {
                "heading" -> Text(block.text, color = ink, fontWeight = FontWeight.SemiBold, fontSize = if (block.level <= 1) 18.sp else 16.sp)
                "bullet" -> Text("• " + block.text, color = ink, lineHeight = 22.sp)
                else -> Text(block.text, color = ink, lineHeight = 22.sp)
            }
        }
    }
}

/**
 * The index is zero-based and shown one-based, so the first point reads "1".
 */
@Composable
fun NoteKnowledgePoint(index: Int, text: String) {
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("${index + 1}", color = brand, fontWeight = FontWeight.SemiBold)
        Text(text, color = ink, lineHeight = 22.sp)
    }
}

/** The note's questions: asked through the AI queue, answered when its insight task has a result. */
private fun ValmetoViewModel.askRecordingQuestion(owner: String, note: LessonNote, question: String, retry: NoteInsightTurn?, fresh: Boolean) {
    // The same fresh flag is passed as both of the last two arguments; retry is null for a new
    // question.
    val turn = resolveInsightTurn(retry?.id, owner, note, question.trim(), fresh, fresh)
    // If queueing throws, the turn is marked failed with the code LOCAL_QUEUE_FAILED rather than
    // the exception reaching the caller, so the question stays stored and can be asked again.
    runCatching { enqueueRecordingInsight(owner, turn, note, turn.digest) }.onFailure { markInsightFailed(turn, "LOCAL_QUEUE_FAILED") }
    consumeAiBackgroundResults()
}

/** Takes this note's finished insight and summary tasks: answers and failures go to their turns, a new summary to the note. */
private suspend fun ValmetoViewModel.takeRecordingResults(owner: String, note: LessonNote, notice: MutableState<String?>) {
    // Only tasks whose noteId matches are handled; a task in any state not matched below (queued
    // or running, for example) is left in the queue untouched.
    for (task in aiTasks.filter { it.noteId == note.id }) {
        when {
            task.kind == "insight" && task.state == "result" -> {
                // The answer goes to the stored turn whose id inputTurnId reads from the task; if
                // no such turn is found the answer is dropped, but the task is still consumed.
                recordingInsights.turns(owner, note).find { it.id == inputTurnId(task) }?.let { completeRecordingInsight(it, aiWork.result(task)) }
                consumeAiTask(task)
            }
            // A failure that may pass is kept in the queue; its turn shows as not answered and can be asked again.
            task.kind == "insight" && task.state in setOf("retry", "failed", "cancelled") -> {
                // Any of the three states fails the turn, but only "retry" keeps the task queued.
                failUnansweredTurn(owner, note, task)
                if (task.state != "retry") consumeAiTask(task)
            }
            task.kind == "resummary" && task.state == "result" -> {
                // getString throws when the result has no "summary"; the caller's runCatching
                // catches it, so the loop stops and this task is not consumed.
                val summary = aiWork.result(task).getString("summary")
                // Only the note with this id gets the new summary; every other note is copied
                // unchanged.
                save(savedData.copy(notes = savedData.notes.map { if (it.id == note.id) it.copy(summary = summary) else it }))
                consumeAiTask(task)
            }
            // A resummary task in any other state, such as "retry" or "cancelled", is neither
            // reported nor consumed here.
            task.kind == "resummary" && task.state == "failed" -> {
                // The notice shows the task's message, or its code when the message is blank.
                notice.value = task.message.ifBlank { task.code }
                consumeAiTask(task)
            }
        }
    }
}

/**
 * Adds a section title as its own list item, with 8dp of space above it.
 */
private fun LazyListScope.section(title: String) = item { Text(title, Modifier.padding(top = 8.dp), color = ink, style = MaterialTheme.typography.titleMedium) }

/** Route `record_detail`: the note that [ValmetoViewModel.detailNoteId] names. */
@Composable
fun RecordingDetailScreen(vm: ValmetoViewModel, onNavigate: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val note = vm.savedData.notes.firstOrNull { it.id == vm.detailNoteId }
    // If no saved note matches detailNoteId, only a heading with a way back to "record" is shown.
    if (note == null) return Column(Modifier.fillMaxSize()) { ScreenHeading(recordingCopy("录音", "Recording"), onBack = { onNavigate("record") }) }
    val owner = currentBackgroundOwner(context)
    // Ticks fall back to the "guest" owner, so they work signed out, while questions still need a
    // real owner.
    val checklistOwner = owner ?: "guest"
    val localNotes = remember { RecordingInsightsStore(context) }
    DisposableEffect(localNotes) { LocalNotesDisposable(localNotes) }
    // Ticks are read again when the note id or the owner changes; a failed read starts with
    // nothing ticked.
    val checked = remember(note.id, checklistOwner) { mutableStateOf(runCatching { checkedActions(localNotes, checklistOwner, note) }.getOrDefault(emptySet())) }
    val notice = remember { mutableStateOf<String?>(null) }
    // The chat state is rebuilt when the owner changes, so one account's turns do not carry over
    // to another.
    val chat = remember(owner) { RecordingChatState(checklistOwner) }
    val quoting = remember { mutableStateOf(false) }
    val language = remember { mutableStateOf(if (AppLanguage.english) "en" else "zh") }
    val requirements = remember { mutableStateOf("") }
    val confirmCharge = remember { mutableStateOf(false) }
    // A non-null turn opens the fresh-retry dialog at the end; clearing it closes the dialog.
    var freshRetry by remember { mutableStateOf<NoteInsightTurn?>(null) }
    var linking by remember { mutableStateOf(false) }
    // Recomputed on each composition from the queue, so busy states follow the view model.
    val tasks = vm.aiTasks.filter { it.noteId == note.id }

    // Signed out, the turns are empty. A good read sets loaded; a failed read sets readError,
    // which shows a notice above the turns.
    fun reload() = runCatching { chat.turns = owner?.let { vm.recordingInsights.turns(it, note) }.orEmpty() }
        .onSuccess { chat.loaded = true }.onFailure { chat.readError = true }
    // Refuses signed-out users with a notice, turns any thrown error into the notice, and reloads
    // afterwards so a new pending turn shows at once.
    fun ask(question: String, retry: NoteInsightTurn?, fresh: Boolean) {
        if (owner == null) { notice.value = recordingCopy("请先登录以使用 AI 问答", "Sign in to ask questions"); return }
        runCatching { vm.askRecordingQuestion(owner, note, question, retry, fresh) }.onFailure { notice.value = it.message }
        reload()
    }
    // Reruns whenever the queue list, the note or the owner changes. Results are taken before
    // reload so that a newly answered turn shows its answer; a failure while taking them is
    // swallowed.
    LaunchedEffect(note, owner, vm.aiTasks) {
        if (owner != null) runCatching { vm.takeRecordingResults(owner, note, notice) }
        reload()
    }
    // While this note has work in the queue, its state is read again every few seconds.
    LaunchedEffect(tasks.any { it.busy }) { while (tasks.any { it.busy }) { delay(2_000); vm.consumeAiBackgroundResults() } }

    // Shared with the question bar, which scrolls this list after asking.
    val list = rememberLazyListState()
    Column(Modifier.fillMaxSize()) {
    // The weight gives the list the leftover height, so the question bar below keeps its own
    // space.
    LazyColumn(Modifier.weight(1f), state = list, contentPadding = PaddingValues(start = 18.dp, end = 18.dp, bottom = 32.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item {
            ScreenHeading(note.title, onBack = { onNavigate("record") }) {
                TextButton(onClick = { onNavigate("record_mindmap") }) { Text(recordingCopy("思维导图", "Mind map")) }
            }
        }
        // The course occurrence the recording belongs to, chosen in the dialog below.
        item {
            // A courseId that matches no saved course shows the "No event selected" text.
            val course = vm.savedData.courses.firstOrNull { it.id == note.courseId }
            TextButton(onClick = { linking = true }) { Text(course?.let { "${it.name} · ${note.occurrenceDate}" } ?: recordingCopy("暂不关联课程", "No event selected")) }
        }
        notice.value?.let { item { Text(it, color = muted, fontSize = 12.sp) } }
        // The summary part of note.summary, split into paragraphs at blank lines; blank pieces are
        // dropped.
        val summary = NoteSections.summary(note.summary).split("\n\n").filter { it.isNotBlank() }
        section(recordingCopy("总结", "Summary"))
        // Shown only when the busy resummary found for this owner belongs to this note.
        if (vm.findBusyResummaryNoteId(checklistOwner) == note.id) item { Text(recordingCopy("正在重新总结…", "Regenerating…"), color = muted) }
        items(summary.size, contentType = NoteTypeMapper(NoteNullKey, summary)) { NoteParagraph(summary)(this, it) }
        // Indices are kept with the points so each item gets a stable key such as "point-0".
        val points = note.keyPoints.withIndex().toList()
        if (points.isNotEmpty()) section(recordingCopy("要点", "Key points"))
        items(points.size, key = KnowledgeKeyMapper({ "point-${it.index}" }, points), contentType = KnowledgeTypeMapper(KnowledgeNullKey, points)) { KnowledgePoint(points)(this, it) }
        // The review questions come one per line from the same summary text.
        val questions = NoteSections.questions(note.summary).split("\n").filter { it.isNotBlank() }
        // This title and the key points and action items titles appear only when their sections
        // have entries; the summary title is always shown.
        if (questions.isNotEmpty()) section(recordingCopy("待确认", "Needs review"))
        items(questions.size, contentType = SectionTypeMapper(NoteNullKey, questions)) { SectionParagraph(questions)(this, it) }
        if (note.actionItems.isNotEmpty()) section(recordingCopy("行动项", "Action items"))
        items(note.actionItems.size) { index ->
            val action = note.actionItems[index]
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The whole row is toggleable, and each change is saved in a coroutine by
                // saveChecklistChange.
                Row(Modifier.weight(1f).toggleable(action in checked.value, onValueChange = { value ->
                    scope.launch { saveChecklistChange(value, action, localNotes, checklistOwner, note, checked, notice) }
                }), verticalAlignment = Alignment.CenterVertically) {
                    // With onCheckedChange null the checkbox only shows the state, and taps go to
                    // the row's toggleable.
                    Checkbox(action in checked.value, onCheckedChange = null)
                    Text(TodoRules.display(action), color = ink)
                }
                TextButton(onClick = {
                    runCatching { vm.save(vm.savedData.copy(todos = TodoRules.merge(vm.savedData.todos, listOf(TodoRules.suggestion(note.id, action))))) }
                        .onSuccess { notice.value = recordingCopy("已加入待办", "Added to todos") }.onFailure { notice.value = it.message }
                }, content = ComposableSingletons.addFromRecordingLabel)
            }
        }
        item {
            WhiteCard {
                Text(recordingCopy("重新总结", "Regenerate summary"), color = ink, fontWeight = FontWeight.SemiBold)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The chosen language is shown as a filled button whose click does nothing;
                    // the other sets the language.
                    listOf("zh" to "中文", "en" to "English").forEach { (code, label) ->
                        if (language.value == code) GlassButton({ }) { Text(label) } else GlassOutlinedButton({ language.value = code }) { Text(label) }
                    }
                }
                OutlinedTextField(requirements.value, { requirements.value = it }, Modifier.fillMaxWidth(), label = { Text(recordingCopy("要求（可选）", "Requirements (optional)")) })
                // Disabled while quoting is true, so a second request cannot start during one in
                // progress.
                GlassButton({ scope.launch { regenerateSummary(vm, note, note.id, quoting, language, requirements, confirmCharge, notice) } }, enabled = !quoting.value) {
                    Text(recordingCopy("生成新总结", "Regenerate"))
                }
            }
        }
        section(recordingCopy("提问", "Questions"))
        if (chat.readError) item { Text(recordingCopy("问答记录暂时无法读取", "Could not read questions"), color = muted) }
        val turns = chat.turns
        // Keyed by turn id, so items keep their state as turns are added or reloaded.
        items(turns.size, key = { turns[it].id }) { index ->
            val turn = turns[index]
            // Busy only while a task with this turn's request id is queued or running; in any
            // other state the retry button is enabled.
            val busy = tasks.any { it.requestId == turn.requestId && it.state in setOf("queued", "running") }
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Voice actions are offered only on the last turn.
                ChatUserBubble(turn.id, turn.question, showVoiceActions = turn.id == turns.lastOrNull()?.id)
                NoteChatBubble(false) {
                    val answer = turn.answer
                    if (answer != null) NoteAnswer(turn, answer, note)
                    else {
                        Text(if (busy) recordingCopy("正在阅读资料…", "Reading your sources…") else recordingCopy("问题已保留，尚未取得回答", "Question saved; no answer received yet"), color = muted)
                        TextButton(onClick = {
                            // A failure the service confirmed needs a new request, which the student confirms first.
                            if (ServiceContract.failureIsTerminal(turn.code)) freshRetry = turn else ask(turn.question, turn, false)
                        }, enabled = !busy) { RetryButtonLabel() }
                    }
                }
            }
        }
    }
    // The question bar stays below the list; a new question scrolls the list to its end.
    Row(Modifier.padding(horizontal = 18.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The question bar sits in the outer column below the list, not inside it.
        OutlinedTextField(chat.question, { chat.question = it }, Modifier.weight(1f), label = { Text(recordingCopy("就这份录音提问", "Ask about this recording")) })
        // ask reads chat.question before it is cleared, because the argument is evaluated first.
        GlassButton({ ask(chat.question, null, false); chat.question = ""; scope.launch { list.scrollToItem(Int.MAX_VALUE) } }, enabled = chat.question.isNotBlank()) { Text(recordingCopy("提问", "Ask")) }
    }
    }
    // Confirming closes the dialog and asks for the new summary with confirm = true, using the
    // language and requirements chosen at that moment.
    if (confirmCharge.value) GlassAlertDialog(
        onDismissRequest = { confirmCharge.value = false },
        title = { Text(recordingCopy("重新总结将消耗 AI 额度，继续？", "Regenerating uses AI allowance. Continue?")) },
        confirmButton = { GlassButton({ confirmCharge.value = false; vm.regenerateRecordingSummary(note.id, language.value, requirements.value, confirm = true) }) { Text(recordingCopy("继续", "Continue")) } },
        dismissButton = { GlassOutlinedButton({ confirmCharge.value = false }) { Text(recordingCopy("取消", "Cancel")) } },
    )
    // The remember calls inside this block leave composition when the dialog closes, so the view
    // and week start over each time it opens.
    if (linking) {
        val data = vm.savedData
        var weekly by remember { mutableStateOf(false) }
        // The first week comes from recordingLinkWeek, given the note's current course and date,
        // or null when it has none.
        var week by remember { mutableStateOf(recordingLinkWeek(data, data.courses.firstOrNull { it.id == note.courseId }?.let { c -> note.occurrenceDate?.let { Occurrence(c, it) } })) }
        fun link(occurrence: Occurrence?) {
            // The dialog closes first, so a failed save only shows as a notice.
            linking = false
            // A null occurrence clears both the course id and the date, leaving the note unlinked.
            runCatching { vm.save(data.copy(notes = data.notes.map { if (it.id == note.id) it.copy(courseId = occurrence?.course?.id, occurrenceDate = occurrence?.date) else it })) }
                .onSuccess { notice.value = recordingCopy("录音已关联课程", "Recording attached to event") }.onFailure { notice.value = it.message }
        }
        // All courses, each at its date nearest today; or one week's occurrences.
        val shown = if (!weekly) recordingLinkCandidates(data) else data.courses.flatMap { c -> c.dates(data.settings.termStart).filter { it.monday() == week }.map { Occurrence(c, it) } }
            .sortedWith(compareBy<Occurrence> { it.date }.thenBy { it.course.start })
        // A tap on an occurrence links it; the confirm button links nothing; dismissing leaves the
        // note as it was.
        GlassAlertDialog(
            onDismissRequest = { linking = false },
            title = { Text(recordingCopy("选择关联课程", "Attach to an event")) },
            text = {
                LazyColumn(Modifier.heightIn(max = 420.dp)) {
                    item {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                            FilterChip(!weekly, { weekly = false }, ComposableSingletons.allCoursesChipLabel)
                            FilterChip(weekly, { weekly = true }, ComposableSingletons.weeklyGridChipLabel)
                        }
                    }
                    if (weekly) item {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The arrows move by whole weeks; the label shows the seven days from
                            // week to week plus 6.
                            IconButton({ week = week.minusWeeks(1) }, content = ComposableSingletons.previousWeekIcon)
                            Text("$week – ${week.plusDays(6)}", color = muted)
                            IconButton({ week = week.plusWeeks(1) }, content = ComposableSingletons.nextWeekIcon)
                        }
                    }
                    // An empty list shows a single placeholder item instead of occurrences.
                    if (shown.isEmpty()) item(content = ComposableSingletons.noCoursesToLinkItem)
                    items(shown.size) { index -> TextButton({ link(shown[index]) }) { Text("${shown[index].course.name} · ${shown[index].date}") } }
                }
            },
            confirmButton = { TextButton({ link(null) }, content = ComposableSingletons.keepUnlinkedButtonLabel) },
            dismissButton = { TextButton({ linking = false }, content = ComposableSingletons.cancelLinkButtonLabel) },
        )
    }
    // Confirming asks the same question again with fresh = true, the case the service's terminal
    // failure needs.
    freshRetry?.let { turn ->
        GlassAlertDialog(
            onDismissRequest = { freshRetry = null },
            title = { Text(recordingCopy("重新提问？", "Ask again?")) },
            confirmButton = { GlassButton({ freshRetry = null; ask(turn.question, turn, true) }) { Text(recordingCopy("确认重试", "Retry")) } },
            dismissButton = { GlassOutlinedButton({ freshRetry = null }) { Text(recordingCopy("取消", "Cancel")) } },
        )
    }
}
