/*
 * Renders one question-and-answer turn of a note chat as a lazy-list item. The user's question
 * bubble sits 10 dp above a note chat bubble that holds the turn's answer content. The fresh-retry
 * and notice state holders are handed down unchanged, so that content can write to them.
 */
package app.valmeto.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

import kotlin.collections.lastOrNull

internal class NotebookDetailNoteTurnItem(
    private val items: List<NoteInsightTurn>,
    private val turns: List<NoteInsightTurn>,
    private val note: LessonNote,
    private val busy: Boolean,
    private val workspace: NotebookWorkspace,
    private val owner: String,
    private val book: ResearchBook,
    private val freshRetryDelegate: MutableState<String?>,
    private val noticeDelegate: MutableState<String?>,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val turn = items[index]
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Voice actions show only when this turn's id matches the last entry of turns, which
            // is a separate list from items. If turns is empty, lastOrNull gives null and no
            // bubble shows them.
            ChatUserBubble(
                turn.id,
                turn.question,
                showVoiceActions = turn.id == turns.lastOrNull()?.id,
            )
            NoteChatBubble(false) {
                NotebookDetailNoteTurnContent(
                    turn = turn,
                    note = note,
                    busy = busy,
                    workspace = workspace,
                    owner = owner,
                    book = book,
                    freshRetryDelegate = freshRetryDelegate,
                    noticeDelegate = noticeDelegate,
                )
            }
        }
    }
}
