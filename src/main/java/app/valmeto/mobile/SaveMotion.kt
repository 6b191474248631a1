/*
 * Renders a fixed-size button that either calls onEdit or tries to save, and a save counts only
 * when no confirmation is running and onSave returns true. A counted save sets confirming and
 * bumps a sequence counter. A LaunchedEffect keyed on that counter fades the label, strokes a
 * checkmark, restores the label and then clears confirming. Callers can also start a save from
 * outside by passing a new positive saveRequest.
 */
package app.valmeto.mobile

import android.animation.ValueAnimator
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

@Composable
fun EditSaveButton(
    editing: Boolean,
    onEdit: () -> Unit,
    onSave: () -> Boolean,
    modifier: Modifier = Modifier,
    saveRequest: Int = 0
) {
    val confirming = remember { mutableStateOf(false) }
    // Counts counted saves; keying the effect on it restarts the animation once per save, and 0
    // means none yet.
    val sequence = remember { mutableIntStateOf(0) }
    val labelAlpha = remember { Animatable(1f) }
    val progress = remember { Animatable(0f) }
    val tickAlpha = remember { Animatable(0f) }

    fun save() {
        // The confirming check runs first, so onSave is not called at all while a confirmation is
        // playing.
        if (!confirming.value && onSave()) {
            confirming.value = true
            sequence.intValue += 1
        }
    }

    // Runs each time saveRequest changes; values of 0 or below are skipped, and passing the same
    // value again does not save again.
    LaunchedEffect(saveRequest) {
        if (saveRequest > 0) save()
    }
    // Fade the label out, draw the checkmark, then restore the label
    LaunchedEffect(sequence.intValue) {
        if (sequence.intValue == 0) return@LaunchedEffect
        // With system animations off, the whole sequence is skipped and only the reset below runs;
        // otherwise the steps take 100 + 150 + 360 + 320 + 140 = 1070 ms before the reset.
        if (ValueAnimator.areAnimatorsEnabled()) {
            labelAlpha.animateTo(0f, tween(100))
            delay(150)
            tickAlpha.snapTo(1f)
            progress.animateTo(1f, tween(360, easing = FastOutSlowInEasing))
            delay(320)
            tickAlpha.animateTo(0f, tween(140))
        }
        // Progress is reset before confirming is cleared, so the next checkmark starts undrawn.
        progress.snapTo(0f)
        confirming.value = false
        // A duration of 0 brings the label back at once when animations are off.
        labelAlpha.animateTo(1f, tween(if (ValueAnimator.areAnimatorsEnabled()) 160 else 0))
    }

    val checkColor = MaterialTheme.colorScheme.onPrimary

    GlassButton(
        onClick = { if (!confirming.value) if (editing) save() else onEdit() },
        modifier = modifier.width(76.dp).height(56.dp).semantics {
            if (confirming.value) stateDescription = "课表已保存"
        },
        shape = RoundedCornerShape(28.dp),
        contentPadding = PaddingValues(0.dp)
    ) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(
                if (confirming.value || editing) "保存" else "编辑",
                modifier = Modifier.graphicsLayer { alpha = labelAlpha.value }
            )
            if (confirming.value) {
                Canvas(Modifier.size(28.dp).graphicsLayer { alpha = tickAlpha.value }) {
                    val check = Path().apply {
                        // Points are fractions of the 28 dp canvas, so this start point sits at
                        // about 3.92 dp by 13.72 dp.
                        moveTo(size.width * 0.14f, size.height * 0.49f)
                        lineTo(size.width * 0.39f, size.height * 0.74f)
                        lineTo(size.width * 0.87f, size.height * 0.23f)
                    }
                    val drawn = Path()
                    PathMeasure().apply {
                        setPath(check, false)
                        // Copies the first length × progress of the path, so progress 0.5 draws
                        // the stroke up to half its total length, growing the tick from its start
                        // point.
                        getSegment(0f, length * progress.value, drawn, true)
                    }
                    drawPath(
                        drawn,
                        color = checkColor,
                        style = Stroke(3.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round)
                    )
                }
            }
        }
    }
}
