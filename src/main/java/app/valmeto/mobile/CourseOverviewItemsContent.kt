/*
 * Draws one glass card per grid index and shares its state with code outside the class through the
 * bounds map and the two MutableState values.
 */
package app.valmeto.mobile

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

// 每个课程分组一张卡片；卡片记录自己在窗口中的 bounds，分组打开时隐藏自身，点击时打开该分组。
class CourseOverviewItemsContent(private val items: List<Map.Entry<String, List<Course>>>, private val bounds: MutableMap<String, Rect>, private val group: MutableState<String?>, private val closing: MutableState<Boolean>) {
    /**
     * Runs for each grid cell; scope is not read, and index must be inside items.
     */
    @Composable operator fun invoke(scope: LazyGridItemScope,index: Int) {
        val entry = items[index]
        // Opens only when no group is open, so taps are ignored while a group is shown; closing is
        // reset first.
        val openGroup = { if (group.value == null) { closing.value = false; group.value = entry.key } }
        // first() throws on an empty list, so every entry needs at least one course.
        val first = entry.value.first()
        // Alpha 0 hides the card but keeps its layout slot, and its bounds keep updating.
        GlassSurface(onClick = openGroup, modifier = Modifier.fillMaxWidth().onGloballyPositioned { bounds[entry.key] = it.boundsInWindow() }.graphicsLayer { alpha = if (group.value == entry.key) 0f else 1f }.testTag("overview.course.${first.id}"), shape = RoundedCornerShape(22.dp), tint = courseColors[first.color]) { OverviewCourseBody(entry.value, Modifier.padding(16.dp), 0f) }
    }
}
