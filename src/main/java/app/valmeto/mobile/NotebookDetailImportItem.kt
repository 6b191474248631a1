/*
 * Renders one import row of a lazy list. It takes the import at the given index and shows it in a
 * white card, passing along the shared workspace, owner and busy flag.
 */
package app.valmeto.mobile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class NotebookDetailImportItem(
    private val items: List<NotebookImport>,
    private val workspace: NotebookWorkspace,
    private val owner: String,
    private val busy: Boolean,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The index must fall within items, or the lookup throws.
        val importItem = items[index]
        WhiteCard {
            NotebookDetailImportContent(
                workspace = workspace,
                owner = owner,
                importItem = importItem,
                busy = busy,
            )
        }
    }
}
