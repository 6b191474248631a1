/*
 * Wraps content in a rounded panel that draws a live glass effect under a translucent surface
 * tint, or an opaque surface fill when glass is off. CourseChrome re-provides the appearance
 * settings so nested content reads the course blur and tone. HomeGlassButton reuses that panel as
 * a clickable button with a minimum size.
 */
package app.valmeto.mobile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

@Composable
fun CourseChrome(
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(18.dp),
    content: @Composable () -> Unit,
) {
    val appearance = LocalAppearanceSettings.current
    val glassEnabled = LocalGlassEnabled.current
    // Content inside course chrome uses the course-specific blur and tone.
    val local = appearance.copy(
        glassBlur = appearance.courseBlur,
        glassTone = appearance.courseTone,
    )
    // The swapped settings apply only inside this block, so glass composables nested in content
    // pick up the course values while siblings outside keep the originals.
    CompositionLocalProvider(LocalAppearanceSettings provides local) {
        // The clip is applied first, so both the glass layer and the background stay inside shape.
        // The background alpha is CourseGlassMaterial.tintAlpha with glass on and 1 with glass
        // off.
        Box(
            modifier = modifier
                .clip(shape)
                .then(
                    if (glassEnabled) {
                        // The transparent base and zero highlight leave all the colour to the
                        // background modifier that follows.
                        Modifier.liveGlass(
                            shape,
                            Color.Transparent,
                            popup = LocalGlassPopup.current,
                            highlight = 0f,
                        )
                    } else {
                        // An empty Modifier leaves the chain unchanged when glass is disabled.
                        Modifier
                    },
                )
                .background(SurfaceColor.copy(alpha = if (glassEnabled) CourseGlassMaterial.tintAlpha else 1f), shape),
            contentAlignment = Alignment.TopStart,
        ) {
            content()
        }
    }
}

@Composable
fun HomeGlassButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // The click handler goes on the caller's modifier, so the whole chrome responds to taps and
    // keeps the default 18 dp rounded shape.
    CourseChrome(
        modifier = modifier.clickable(onClick = onClick),
    ) {
        Box(
            modifier = Modifier
                .defaultMinSize(minWidth = 56.dp, minHeight = 34.dp)
                .padding(horizontal = 12.dp, vertical = 6.dp),
            contentAlignment = Alignment.Center,
        ) {
            // labelMedium becomes the default style for any text in content that does not set its
            // own.
            ProvideTextStyle(MaterialTheme.typography.labelMedium) {
                content()
            }
        }
    }
}
