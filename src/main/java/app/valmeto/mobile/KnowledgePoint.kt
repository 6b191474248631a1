/*
 * Draws the entry at a lazy-list position as a NoteKnowledgePoint.
 */
package app.valmeto.mobile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class KnowledgePoint(private val items: List<IndexedValue<String>>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Passes the entry's own stored index, which need not match the list position.
        NoteKnowledgePoint(item.index, item.value)
    }
}
