package app.valmeto.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlin.jvm.functions.Function4

/**
 * Renders one row of book cards. Each card gets the same weight, so the cards share the row width
 * equally.
 */
class NotebookLibraryRowItem(
    private val items: List<List<ResearchBook>>,
    private val workspace: NotebookWorkspace,
    private val owner: String,
    private val onOpen: (String) -> Unit,
) : Function4<androidx.compose.foundation.lazy.LazyItemScope, Int, Composer, Int, Unit> {
    public override operator fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        var dirty = changed
        if ((dirty and 6) == 0) {
            dirty = dirty or (if (composer.changed(scope)) 4 else 2)
        }
        if ((dirty and 48) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        if (!composer.shouldExecute((dirty and 147) != 146, dirty and 1)) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                802480018,
                dirty,
                -1,
                "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)",
            )
        }
        // index must lie within items. An empty inner list draws an empty row with no cards and no
        // spacer.
        val rowBooks: List<ResearchBook> = items[index]
        composer.startReplaceGroup(-1171772433)
        sourceInformation(composer, "CN(row)*49@3526L275:NotebookScreens.kt#eoz9mr")
        Row(
            modifier = androidx.compose.ui.Modifier.Companion,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
            content = { rowScope: RowScope, rowComposer: Composer, _: Int ->
                sourceInformationMarkerStart(rowComposer, -1653543271, "C:NotebookScreens.kt#eoz9mr")
                rowComposer.startReplaceGroup(-468982021)
                sourceInformation(rowComposer, "*50@3730L17,50@3613L134")
                for (book in rowBooks) {
                    // The source count is looked up in the store again each time the row composes.
                    // It is not remembered.
                    val sourceCount: Int = workspace.store.sources(owner, book.id).size
                    // The test tag comes from the book id, so two cards with the same id in one
                    // row get the same tag.
                    val cardModifier = with(rowScope) { Modifier.weight(1.0f) }.testTag("notebook_" + book.id)
                    // Open callback is remembered per (onOpen, book) pair
                    sourceInformationMarkerStart(rowComposer, 505184793, "CC(remember):NotebookScreens.kt#9igjgp")
                    val invalid = rowComposer.changed(onOpen) or rowComposer.changed(book)
                    var openBook: Any? = rowComposer.rememberedValue()
                    // Composer.Empty means nothing is stored yet. Otherwise the stored lambda is
                    // reused, so the card gets the same callback instance while onOpen and book
                    // stay equal.
                    if (invalid || openBook === Composer.Empty) {
                        openBook = {
                            onOpen(book.id)
                        }
                        rowComposer.updateRememberedValue(openBook)
                    }
                    @Suppress("UNCHECKED_CAST")
                    val onOpenBook = openBook as () -> Unit
                    sourceInformationMarkerEnd(rowComposer)
                    NotebookBookCard(
                        book = book,
                        sourceCount = sourceCount,
                        modifier = cardModifier,
                        onOpen = onOpenBook,
                        rowComposer,
                        0,
                        0,
                    )
                }
                rowComposer.endReplaceGroup()
                if (rowBooks.size == 1) {
                    // A single book is paired with an equally weighted Spacer, so its card takes
                    // half the row instead of the whole width.
                    rowComposer.startReplaceGroup(-468976832)
                    sourceInformation(rowComposer, "50@3764L27")
                    Spacer(
                        modifier = with(rowScope) { Modifier.weight(1.0f) },
                        rowComposer,
                        0,
                    )
                } else {
                    // This branch still opens a group, so the endReplaceGroup below stays balanced
                    // on both paths.
                    rowComposer.startReplaceGroup(-1653353955)
                }
                rowComposer.endReplaceGroup()
                sourceInformationMarkerEnd(rowComposer)
            },
            composer,
            48,
        )
        composer.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
