package app.valmeto.mobile

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.platform.testTag

import im.valmeto.shared.TodoRecord

import kotlinx.coroutines.CoroutineScope
import kotlin.math.roundToInt

// Content of one row of the todo list, looked up by its position in [items].
internal class TodoRowItem(
    private val items: List<TodoRecord>,
    private val scope: CoroutineScope,
    private val onSave: (AppData) -> Boolean,
    private val currentData: State<AppData>,
    private val data: AppData,
) {

    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // index must lie within items, or this throws.
        val record = items[index]
        // Keyed on the record id, so the removal animation stays with its record when rows move, and
        // a different record in this slot starts again from zero.
        val removal = remember(record.id) { Animatable(0f) }
        val deleting = remember(record.id) {
            mutableStateOf(false)
        }
        // A row being deleted is drawn below its neighbours.
        val modifier = with(itemScope) { Modifier.animateItem() }.zIndex(if (deleting.value) {-1f} else {0f})
        // Rebuilt only when removal is replaced, which happens only for a new record id.
        val layoutBlock = remember(removal) { TodoRemovalLayout(removal) }
        val offsetBlock = remember(removal) { TodoRemovalOffset(removal) }
        WhiteCard(modifier = modifier.layout(layoutBlock).graphicsLayer(offsetBlock).testTag("todo." + record.id)) {
            TodoCardContent(record, deleting, scope, removal, onSave, currentData, data)
        }
    }
}

/** The row's height shrinks to nothing as the removal runs from 0 to 1. */
internal class TodoRemovalLayout(private val removal: Animatable<Float, AnimationVector1D>) : (MeasureScope, Measurable, Constraints) -> MeasureResult {
    override fun invoke(scope: MeasureScope, measurable: Measurable, constraints: Constraints): MeasureResult {
        val placeable = measurable.measure(constraints)
        return scope.layout(placeable.width, (placeable.height * (1f - removal.value)).roundToInt()) { placeable.place(0, 0) }
    }
}

/** The row slides out to the end and fades as the removal runs from 0 to 1. */
internal class TodoRemovalOffset(private val removal: Animatable<Float, AnimationVector1D>) : (GraphicsLayerScope) -> Unit {
    override fun invoke(scope: GraphicsLayerScope) {
        scope.translationX = scope.size.width * removal.value
        scope.alpha = 1f - removal.value
    }
}
