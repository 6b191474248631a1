/*
 * Shows one node's text in a padded column with 8 dp between lines. The parent's label comes first
 * when the parent can be found, then the node's label, then its details when they are not blank.
 */
package app.valmeto.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class MindMapNodeContent(
    private val node: MindMapNode,
    private val map: LessonMindMap,
) {
    @Composable
    operator fun invoke() = Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The parent is found by id in the map's node list. A missing or unknown parent id leaves
        // out this line.
        node.parentId
            ?.let { parent -> map.nodes.firstOrNull { it.id == parent } }
            ?.let { parent -> Text(parent.label, color = iconColor, fontSize = 12.sp) }
        Text(
            node.label,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 25.sp,
        )
        // Blank details, including whitespace only, add no text.
        if (node.details.isNotBlank()) {
            Text(
                node.details,
                color = muted,
                fontSize = 14.sp,
                lineHeight = 24.sp,
            )
        }
    }
}
