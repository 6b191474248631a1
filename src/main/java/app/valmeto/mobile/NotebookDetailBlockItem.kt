/*
 * Renders one lazy-list entry: the block at index has its text shown through NoteDocumentText.
 */
package app.valmeto.mobile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class NotebookDetailBlockItem(
    private val items: List<NoteDocumentBlock>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        NoteDocumentText(text = items[index].text)
    }
}
