/*
 * Holds one node's laid-out rectangle and its label split into lines.
 */
package app.valmeto.mobile

data class MindMapBox(
    val node: MindMapNode,
    val x: Float,
    val y: Float,
    val width: Float,
    val height: Float,
    val lines: List<String>
)
