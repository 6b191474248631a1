package app.valmeto.mobile

import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.kyant.backdrop.drawBackdrop
import com.kyant.backdrop.backdrops.rememberCombinedBackdrop
import com.kyant.backdrop.effects.blur

val LocalPageTopInset = staticCompositionLocalOf<Dp> { 0.dp }

/**
 * Edge band blur: when glass is enabled on API 31+, the combined landscape/page
 * backdrop is blurred and masked by a gradient so it is strongest at the outer
 * edge (top or bottom) and fades out towards the inner edge. The bottom band
 * additionally gets a light gradient of the palette background while glass is
 * enabled.
 */
@Composable
fun EdgeBlur(modifier: Modifier = Modifier, top: Boolean = false) {
    val layers = LocalLiquidLayers.current
    val palette = LocalAppPalette.current
    val bg = Color(palette.background)
    Box(
        modifier = modifier.testTag(if (top) "top-edge-blur" else "bottom-edge-blur"),
        contentAlignment = Alignment.TopStart,
    ) {
        // When any condition fails, no blur is drawn at all.
        if (LocalGlassEnabled.current && layers != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val backdrop = rememberCombinedBackdrop(layers.landscape, layers.page)
            // Stops: (0,0) (0.30,0.18) (0.65,0.72) (1,1) as (position, alpha);
            // `top` mirrors the stop positions (1 - position).
            val brush = remember(top) {
                fun maskBrush(stops: List<Pair<Float, Float>>): Brush {
                    // Mirroring reverses the stop order, and the gradient needs ascending
                    // positions. For example, top turns (0,0) (0.30,0.18) (0.65,0.72) (1,1) into
                    // (1,0) (0.70,0.18) (0.35,0.72) (0,1), which sorts to (0,1) first, so the mask
                    // is fully opaque at the top.
                    val mapped = stops.map { (pos, alpha) ->
                        (if (top) 1f - pos else pos) to Color.Black.copy(alpha = alpha)
                    }.sortedBy { it.first }
                    return Brush.verticalGradient(*mapped.toTypedArray())
                }
                maskBrush(listOf(0f to 0f, 0.30f to 0.18f, 0.65f to 0.72f, 1f to 1f))
            }
            // The blurred backdrop is drawn offscreen, then masked with the
            // gradient via BlendMode.DstIn so it fades out towards the inner edge.
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
                    .drawWithContent {
                        // The content must be drawn before the mask, because DstIn scales what is
                        // already in the layer by the brush alpha.
                        drawContent()
                        drawRect(brush = brush, blendMode = BlendMode.DstIn)
                    }
                    .drawBackdrop(
                        backdrop = backdrop,
                        shape = { RectangleShape },
                        effects = { blur(14f.dp.toPx()) },
                    ),
            )
        }
        // This tint does not depend on the API level or on layers. On older devices the bottom
        // band still gets the tint without blur, and it is drawn above the blur box.
        if (!top && LocalGlassEnabled.current) {
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .background(
                        Brush.verticalGradient(
                            listOf(Color.Transparent, bg.copy(alpha = 0.22f)),
                        ),
                    ),
            )
        }
    }
}
