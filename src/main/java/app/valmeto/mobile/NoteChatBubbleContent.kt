/*
 * Renders the body of a note chat turn. A turn with an answer shows the answer text, expandable
 * citations and a staleness mark. A turn without one shows a status line and a retry button. A
 * retry that sendNoteChat declines is held in local state and passed by id to a screen-level
 * holder through a LaunchedEffect.
 */
package app.valmeto.mobile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shows the answer when one exists. Otherwise it shows a status line and a retry button that is
 * disabled while busy.
 */
@Composable
private fun ColumnScope.NoteChatBubbleContent(
    turn: NoteInsightTurn,
    note: LessonNote?,
    busy: Boolean,
    workspace: NotebookWorkspace,
    owner: String,
    book: ResearchBook,
    freshRetry: MutableState<NoteInsightTurn?>,
    notice: MutableState<String>
) {
    val answer = turn.answer
    if (answer != null) NoteAnswer(turn, answer, note)
    else {
        // The reading message needs both busy and the status "pending". Any other combination says
        // the question is saved without an answer.
        Text(
            recordingCopy(
                if (busy && turn.status == "pending") "正在阅读资料…" else "问题已保留，尚未取得回答",
                if (busy && turn.status == "pending") "Reading your sources…" else "Question saved; no answer received yet"
            ),
            color = muted
        )
        // freshRetry is set before sending and cleared only when sendNoteChat returns true. A
        // declined send therefore leaves the turn in freshRetry for the caller to act on.
        TextButton(
            onClick = {
                freshRetry.value = turn
                if (workspace.sendNoteChat(owner, book.id, turn.question, atStart = false)) freshRetry.value = null
            },
            enabled = !busy
        ) { RetryButtonLabel() }
    }
}

/** An answer's text, each citation opening its quote, and a mark when the note changed after it. */
@Composable
internal fun NoteAnswer(turn: NoteInsightTurn, answer: NoteInsightAnswer, note: LessonNote?) {
    NoteDocumentText(answer.text)
    answer.citations.forEach { citation ->
        var expanded by remember(turn.id, citation.id) { mutableStateOf(false) }
        TextButton(onClick = { expanded = !expanded }) { CitationLabel(citation) }
        if (expanded) Text(citation.quote, color = muted, style = MaterialTheme.typography.bodySmall)
    }
    // Compares the digest stored with the turn against a fresh digest of the note, and any
    // difference shows the snapshot mark. No mark is shown when note is null.
    if (note != null && turn.digest != noteContentDigest(note)) {
        Text(
            recordingCopy("基于当时的资料快照", "Based on the source snapshot at that time"),
            color = muted,
            fontSize = 11.sp
        )
    }
}

/** A notebook turn's answer (NotebookDetailNoteTurnItem); a retry that can't go out asks the screen to confirm a fresh request. */
@Composable
internal fun ColumnScope.NotebookDetailNoteTurnContent(turn: NoteInsightTurn, note: LessonNote, busy: Boolean, workspace: NotebookWorkspace, owner: String, book: ResearchBook, freshRetryDelegate: MutableState<String?>, noticeDelegate: MutableState<String?>) {
    val freshRetry = remember { mutableStateOf<NoteInsightTurn?>(null) }
    // Passes its own freshRetry and a throwaway notice state, so retry results reach the screen
    // only through freshRetry.
    NoteChatBubbleContent(turn, note, busy, workspace, owner, book, freshRetry, remember { mutableStateOf("") })
    // Reruns whenever freshRetry changes. It copies the held turn's id to freshRetryDelegate and
    // resets the local state to null, so the next declined retry fires it again.
    LaunchedEffect(freshRetry.value) { freshRetry.value?.let { freshRetryDelegate.value = it.id; freshRetry.value = null } }
}

@Composable
fun ChatUserBubble(id: String, question: String, showVoiceActions: Boolean = false) {
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) {
        // Right-aligns the question on a lightly tinted brand background.
        Text(question, Modifier.background(brand.copy(alpha = 0.14f), chatShape).padding(horizontal = 14.dp, vertical = 10.dp), color = ink)
    }
}

@Composable
fun NoteChatBubble(fromUser: Boolean, content: @Composable ColumnScope.() -> Unit) {
    // User bubbles use a fully opaque surface and others 80 percent, with children spaced 6dp
    // apart.
    Column(Modifier.fillMaxWidth().background(surfaceColor.copy(alpha = if (fromUser) 1f else 0.8f), RoundedCornerShape(18.dp)).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp), content = content)
}

@Composable
fun CitationLabel(citation: NoteCitation) {
    // Falls back to the citation id when there is no title.
    Text(recordingCopy("引用 ", "Source ") + (citation.title ?: citation.id), fontSize = 12.sp)
}

@Composable
fun RetryButtonLabel() {
    Text(recordingCopy("继续查询 / 重试", "Continue / retry"))
}
