/*
 * One mind-map node, linked to its parent through parentId, which may be null.
 */
package app.valmeto.mobile

data class MindMapNode(
    val id: String,
    val parentId: String?,
    val label: String,
    val details: String = ""
)
