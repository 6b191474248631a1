package app.valmeto.mobile

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.kyant.backdrop.backdrops.LayerBackdrop
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.HazeTint
import dev.chrisbanes.haze.hazeEffect
import dev.chrisbanes.haze.hazeSource

/** The three liquid-glass layer backdrops: landscape (app background), page and timetable. */
class LiquidLayers(
    val landscape: LayerBackdrop,
    val page: LayerBackdrop,
    val timetable: LayerBackdrop,
)

val LocalAppearanceSettings = compositionLocalOf { Settings() }
val LocalGlassEnabled = staticCompositionLocalOf { false }
val LocalGlassLayers = staticCompositionLocalOf { GlassLayers() }
val LocalLiquidLayers = staticCompositionLocalOf<LiquidLayers?> { null }
val LocalLiquidEnabled = staticCompositionLocalOf { false }

/** True inside popups and dialogs, whose glass samples their own window frame. */
val LocalGlassPopup = staticCompositionLocalOf { false }

/** Height kept clear for the floating dock at the bottom of a page. */
val LocalDockInset = staticCompositionLocalOf<Dp> { 0.dp }

/** The lens effect needs RuntimeShader (API 33); low-RAM devices skip it. */
fun liquidGlassSupported(context: Context): Boolean =
    Build.VERSION.SDK_INT >= 33 &&
        (context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)?.isLowRamDevice != true

/**
 * Glass background for an element. With glass off only the tint is filled. In a popup ([popup])
 * the window's own frame is sampled; with a haze [state] that layer is blurred (by default with
 * the scope's glassBlur, 0-1 as 0-40 dp) and tinted;
 * otherwise the tint alone is filled. [highlight] scales the rim light (0 draws none).
 */
@Composable
fun Modifier.liveGlass(
    shape: Shape,
    tint: Color,
    state: HazeState? = null,
    blur: Dp = (LocalAppearanceSettings.current.glassBlur.coerceIn(0f, 1f) * 40f).dp,
    tintAlpha: Float = CourseGlassMaterial.tintAlpha,
    alpha: Float = 1f,
    popup: Boolean = LocalGlassPopup.current,
    highlight: Float = 1f,
): Modifier {
    val fill = tint.copy(alpha = tint.alpha * tintAlpha * alpha)
    if (!LocalGlassEnabled.current) return this.clip(shape).background(fill, shape)
    val base = when {
        popup -> this.windowGlass(shape, tint).background(fill, shape)
        state != null -> this.clip(shape).hazeEffect(state) {
            blurRadius = blur
            tints = listOf(HazeTint(fill))
            this.alpha = alpha
        }
        else -> this.clip(shape).background(fill, shape)
    }
    return if (highlight > 0f) base.glassHighlight(shape, highlight) else base
}

/** Overload for toggled highlights: [intensity] is the tint strength. */
@Composable
fun Modifier.liveGlass(shape: Shape, tint: Color, highlight: Boolean, intensity: Float): Modifier =
    liveGlass(shape, tint, tintAlpha = intensity, highlight = if (highlight) 1f else 0f)

/** Thin light rim along the top edge of a glass shape; [intensity] above 1 brightens it. */
fun Modifier.glassHighlight(shape: Shape, intensity: Float = 1f): Modifier {
    val strength = intensity.coerceIn(0f, 2f)
    return border(
        1.dp,
        Brush.verticalGradient(
            listOf(
                Color.White.copy(alpha = (0.45f * strength).coerceAtMost(1f)),
                Color.White.copy(alpha = (0.08f * strength).coerceAtMost(1f)),
            ),
        ),
        shape,
    )
}

/** Marks the content as the source that [liveGlass] with the same state blurs. */
fun Modifier.glassCapture(state: HazeState): Modifier = hazeSource(state)

/** Gives a scene its own timetable glass layer, so its overlays sample only this scene. */
@Composable
fun SceneBackdrop(content: @Composable () -> Unit) {
    val layers = LocalGlassLayers.current
    val scene = remember(layers) { GlassLayers(layers.landscape, layers.page, HazeState()) }
    CompositionLocalProvider(LocalGlassLayers provides scene, content = content)
}
