/*
 * Turns a mind map result from the service into nodes, lays them out as boxes, and draws them on a
 * canvas the user can pan, zoom and tap. LessonMindMap.parse reads the JSON, boxes places each
 * node once on first use, and fitted finds the zoom and pan that show all of the boxes. The screen
 * queues a mind map task for the note when there is none or the last one failed or was cancelled,
 * reads the queue again every 2 seconds while the task is busy, and parses its result. It then
 * shows the canvas above a list holding either the selected node or every node.
 */
package app.valmeto.mobile

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import org.json.JSONObject

/** A recording's mind map: its nodes, laid out as a tree from the left, one column per depth. */
class LessonMindMap(val nodes: List<MindMapNode>) {
    /** Each node's box in content units (dp at zoom 1): depth gives x, the order of the leaves y. */
    val boxes: List<MindMapBox> by lazy {
        // Children are grouped by parent id; ids is used below to treat nodes with unknown parents
        // as roots.
        val children = nodes.groupBy { it.parentId }
        val ids = nodes.map { it.id }.toSet()
        val out = mutableListOf<MindMapBox>()
        var y = 0f
        // Places a node after its children and returns its top. Columns step by WIDTH + 2 * GAP =
        // 184, so depth 2 sits at x = 368.
        fun place(node: MindMapNode, depth: Int, seen: Set<String>): Float {
            // A label is cut into pieces of 12 characters, so 30 characters give 3 lines and a
            // height of 20 + 3 * 20 = 80; an empty label still gets one line, 40 high.
            val lines = node.label.chunked(LINE_CHARS).ifEmpty { listOf("") }
            val height = 20f + lines.size * 20f
            // A child already on the path from its root is skipped: for A → B → A, placing B skips
            // A, so the cycle ends.
            val kids = children[node.id].orEmpty().filter { it.id !in seen }
            // A leaf takes the running y and moves it down by its height plus GAP: leaves 40 high
            // sit at 0, 52, 104. A parent's top is the mean of its first and last child's tops, so
            // children at 0 and 104 put it at 52.
            val top = if (kids.isEmpty()) y.also { y += height + GAP } else kids.map { place(it, depth + 1, seen + node.id) }.let { (it.first() + it.last()) / 2 }
            out += MindMapBox(node, depth * (WIDTH + GAP * 2), top, WIDTH, height, lines)
            return top
        }
        // Roots: no parent, or a parent that is not in the map.
        nodes.filter { it.parentId == null || it.parentId !in ids }.forEach { place(it, 0, emptySet()) }
        out
    }

    /** The viewport that shows every box, centred, at zoom 1 at most. */
    fun fitted(width: Float, height: Float): MindMapViewport {
        // With no boxes or no room, zoom 1 and no pan are used, which avoids dividing by zero.
        if (boxes.isEmpty() || width <= 0f || height <= 0f) return MindMapViewport(1f, Offset.Zero)
        val left = boxes.minOf { it.x }; val right = boxes.maxOf { it.x + it.width }
        val top = boxes.minOf { it.y }; val bottom = boxes.maxOf { it.y + it.height }
        // 32 leaves a 16 unit margin on each side. For a 400 wide view and content 528 wide, the
        // zoom is (400 − 32) / 528 ≈ 0.70; small content stays at 1, and the zoom never goes below
        // 0.2.
        val zoom = minOf(1f, (width - 32f) / (right - left), (height - 32f) / (bottom - top)).coerceAtLeast(0.2f)
        // On screen x becomes (x + pan) * zoom, so this pan puts the content's centre (left +
        // right) / 2 at the view's centre, width / 2.
        return MindMapViewport(zoom, Offset(width / (2 * zoom) - (left + right) / 2, height / (2 * zoom) - (top + bottom) / 2))
    }

    companion object {
        private const val WIDTH = 160f
        private const val GAP = 12f
        private const val LINE_CHARS = 12

        /** The service's result: {nodes: [{id, parentId, label, details}]}. */
        fun parse(result: JSONObject): LessonMindMap {
            // getJSONArray and getString throw on a missing field; the screen's runCatching turns
            // such a result into no map.
            val nodes = result.getJSONArray("nodes")
            return LessonMindMap(List(nodes.length()) { i ->
                val o = nodes.getJSONObject(i)
                // A JSON null parentId makes a root, and a missing details field reads as "".
                MindMapNode(o.getString("id"), if (o.isNull("parentId")) null else o.getString("parentId"), o.getString("label"), o.optString("details"))
            })
        }
    }
}

@Composable
fun MindMapPanel(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) = WhiteCard(modifier, content = content)

@Composable
fun MindMapPanelContent(node: MindMapNode, map: LessonMindMap) = MindMapNodeContent(node, map)()

/** The map drawn with pan and pinch; a tap on a box selects its node. guide: the tutorial's scene, which may move the camera. */
@Composable
fun MindMapCanvas(map: LessonMindMap, onSelect: (MindMapNode) -> Unit, modifier: Modifier = Modifier, guide: OnboardingTargets? = null) {
    // Boxes are in dp units, so drawing multiplies by density to get pixels.
    val density = LocalDensity.current.density
    val orientation = LocalConfiguration.current.orientation
    // The camera is saved with its Saver, so the view position lasts across configuration changes.
    val camera = rememberSaveable(saver = MindMapCameraState.Saver) { MindMapCameraState() }
    val measurer = rememberTextMeasurer()
    // Keeps the latest onSelect for the tap handler without restarting pointerInput.
    val select = rememberUpdatedState(onSelect)
    val (lineColor, boxColor, textColor) = Triple(muted, brand.copy(alpha = 0.14f), ink)
    BoxWithConstraints(modifier.clipToBounds()) {
        // maxWidth.value and maxHeight.value are in dp, matching the content units that fitted
        // expects.
        val fitted = map.fitted(maxWidth.value, maxHeight.value)
        // The pinch limit is half the fitted zoom, read through state so the gesture handler sees
        // its changes.
        val minimum = rememberUpdatedState(fitted.zoom * 0.5f)
        LaunchedEffect(maxWidth, maxHeight, orientation) { MindMapCanvasResizeEffect(camera, this@BoxWithConstraints, orientation, fitted)() }
        LaunchedEffect(guide) { MindMapCanvasDemoAnimation(guide != null, guide, fitted, camera)() }
        Canvas(Modifier.fillMaxSize()
            .pointerInput(camera, MindMapCanvasGestureHandler(camera, density, minimum))
            .pointerInput(map, MindMapCanvasTapHandler(camera, density, map.boxes, select))) {
            // Nothing is drawn until the camera has a viewport.
            val viewport = camera.viewport ?: return@Canvas
            val scale = viewport.zoom * density
            // Maps content units to pixels: with pan x 10, zoom 0.5 and density 2, x = 184 becomes
            // (184 + 10) * 1 = 194 px.
            fun at(x: Float, y: Float) = Offset((x + viewport.pan.x) * scale, (y + viewport.pan.y) * scale)
            val byId = map.boxes.associateBy { it.node.id }
            // Lines are drawn before boxes so the boxes cover their ends; each runs from the
            // parent's right middle to the child's left middle, and a node whose parent has no box
            // gets no line.
            map.boxes.forEach { box ->
                box.node.parentId?.let(byId::get)?.let { parent -> drawLine(lineColor, at(parent.x + parent.width, parent.y + parent.height / 2), at(box.x, box.y + box.height / 2), 1.5f * density) }
            }
            map.boxes.forEach { box ->
                drawRoundRect(boxColor, at(box.x, box.y), Size(box.width * scale, box.height * scale), CornerRadius(10f * scale))
                // Text lines start 10 units inside the box and sit 20 apart, matching the heights
                // computed in boxes; the font size scales with the zoom.
                box.lines.forEachIndexed { i, line ->
                    drawText(measurer, line, at(box.x + 10f, box.y + 10f + i * 20f), TextStyle(color = textColor, fontSize = (13f * viewport.zoom).sp))
                }
            }
        }
    }
}

/** Route `record_mindmap`: the mind map of the note that record_detail shows, asked of the service once and kept in the AI queue. */
@Composable
fun RecordingMindMapScreen(vm: ValmetoViewModel, onNavigate: (String) -> Unit) {
    val context = LocalContext.current
    val note = vm.savedData.notes.firstOrNull { it.id == vm.detailNoteId }
    val owner = currentBackgroundOwner(context)
    // The newest mind map task for this note in the view model's queue; it is null if there is
    // none.
    val task = vm.aiTasks.lastOrNull { it.kind == "mindmap" && it.noteId == note?.id }
    // Parsed only when the task changes and holds a result; a result that fails to parse leaves
    // the map null, so the status text shows.
    val map = remember(task) { task?.takeIf { it.state == "result" }?.let { runCatching { LessonMindMap.parse(vm.aiWork.result(it)) }.getOrNull() } }
    var selected by remember { mutableStateOf<MindMapNode?>(null) }
    // A prior task in any state but failed or cancelled is reused, so the map is asked for once
    // per note and owner.
    LaunchedEffect(note?.id, owner) {
        if (note == null || owner == null) return@LaunchedEffect
        val prior = vm.aiWork.tasks(owner).lastOrNull { it.kind == "mindmap" && it.noteId == note.id }
        if (prior == null || prior.state in setOf("failed", "cancelled")) vm.enqueueRecordingMindMap(owner, prior, note)
        vm.consumeAiBackgroundResults()
    }
    // Polls every 2 seconds while the task is busy; the loop ends when the task is no longer busy
    // or the key changes.
    LaunchedEffect(task?.busy) { while (task?.busy == true) { delay(2_000); vm.consumeAiBackgroundResults() } }
    Column(Modifier.fillMaxSize()) {
        ScreenHeading(recordingCopy("思维导图", "Mind map"), onBack = { onNavigate("record_detail") })
        when {
            owner == null -> Text(recordingCopy("请先登录以生成思维导图", "Sign in to make a mind map"), Modifier.padding(18.dp), color = muted)
            // A failed task shows its message, or its code when the message is blank; any other
            // case shows progress.
            map == null -> Text(if (task?.state == "failed") task.message.ifBlank { task.code } else recordingCopy("正在生成思维导图…", "Making the mind map…"), Modifier.padding(18.dp), color = muted)
            else -> {
                MindMapCanvas(map, { selected = it }, Modifier.fillMaxWidth().height(320.dp))
                LazyColumn(Modifier.fillMaxSize().padding(horizontal = 18.dp)) {
                    // A selected node is listed alone; with none selected, all nodes are listed.
                    val items = listOfNotNull(selected).ifEmpty { map.nodes }
                    items(items.size, key = MindMapItemsKey({ (it as MindMapNode).id }, items), contentType = MindMapItemsContentType(MindMapItemsDefaultContentType, items),
                        itemContent = RecordingMindMapItem(items, map).content)
                }
            }
        }
    }
}
