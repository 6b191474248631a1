/*
 * Renders one lazy-list row of notebook cards from rows of books grouped ahead of time. Each book
 * in the row becomes a card of equal weight, tagged for tests with its id and given a source count
 * from the workspace store. Tapping a card calls onOpen with that book's id.
 */
package app.valmeto.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

class NotebookLibraryRowItem(
    private val items: List<List<ResearchBook>>,
    private val workspace: NotebookWorkspace,
    private val owner: String,
    private val onOpen: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val rowBooks: List<ResearchBook> = items[index]
        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            for (book in rowBooks) {
                // The count is read from the store on every recomposition, keyed by owner and book
                // id.
                val sourceCount: Int = workspace.store.sources(owner, book.id).size
                val cardModifier = Modifier.weight(1.0f).testTag("notebook_" + book.id)
                // Open callback is remembered per (onOpen, book) pair, so the card gets the same
                // callback instance while onOpen and book stay equal.
                val onOpenBook = remember(onOpen, book) { { onOpen(book.id) } }
                NotebookBookCard(book = book, sourceCount = sourceCount, modifier = cardModifier, onOpen = onOpenBook)
            }
            // With one book, a spacer of equal weight takes the other share, so the lone card
            // fills about half the row instead of all of it.
            if (rowBooks.size == 1) {
                Spacer(modifier = Modifier.weight(1.0f))
            }
        }
    }
}
