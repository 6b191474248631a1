/*
 * Supplies lazy list item content that looks up a mind map node by index and draws it in a
 * full-width panel along with the shared lesson map.
 */
package app.valmeto.mobile

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

// Lazy list item content: one full-width panel per mind map node.
internal class RecordingMindMapItem(
    private val items: List<MindMapNode>,
    private val map: LessonMindMap,
) {
    /**
     * The index must lie within items, because an out-of-range index makes the list lookup throw.
     */
    val content: @Composable LazyItemScope.(Int) -> Unit = { index ->
        val node = items[index]
        MindMapPanel(modifier = Modifier.fillMaxWidth()) {
            MindMapPanelContent(node = node, map = map)
        }
    }
}
