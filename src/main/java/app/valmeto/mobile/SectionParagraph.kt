/*
 * Draws the string at a lazy-list position with NoteDocumentText, looking it up by index.
 */
package app.valmeto.mobile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class SectionParagraph(private val items: List<String>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        NoteDocumentText(items[index])
    }
}
