/*
 * Builds the app's colors and provides them to Compose. A base light or dark palette is recolored
 * first by a skin and then by custom settings. Each resulting color is animated and mapped into a
 * Material 3 color scheme. The theme also makes the status bar transparent and supplies the
 * palette, glass and liquid flags and backdrop layers as composition locals. The top-level color
 * getters read `MaterialTheme` and `LocalGlassEnabled`, so they reflect these choices only inside
 * `ValmetoTheme`.
 */
package app.valmeto.mobile

import android.os.Build
import androidx.activity.compose.LocalActivity
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.core.view.WindowCompat
import com.kyant.backdrop.backdrops.rememberLayerBackdrop
import im.valmeto.shared.CoursePalette

/**
 * Composables outside ValmetoTheme fall back to the light palette.
 */
val LocalAppPalette = staticCompositionLocalOf { AppPalettes.light }

/**
 * `parseColor` throws on a string it cannot parse. The base palettes pass fixed literals, and
 * `withCustomTheme` wraps each user-supplied string in `runCatching`.
 */
private fun hex(value: String): Int = android.graphics.Color.parseColor(value)

val Bg: Color
    /**
     * With glass on, the background is almost fully transparent (alpha 0.14) so layers drawn
     * behind it show through. With glass off it stays opaque.
     */
    @Composable get() = MaterialTheme.colorScheme.background.copy(alpha = if (LocalGlassEnabled.current) 0.14f else 1f)

val SurfaceColor: Color
    /**
     * Under glass the surface keeps most of its opacity (alpha 0.78), so cards stay readable while
     * letting some backdrop through.
     */
    @Composable get() = MaterialTheme.colorScheme.surface.copy(alpha = if (LocalGlassEnabled.current) 0.78f else 1f)

val Ink: Color
    @Composable get() = MaterialTheme.colorScheme.onSurface

val Muted: Color
    @Composable get() = MaterialTheme.colorScheme.onSurfaceVariant

val Brand: Color
    @Composable get() = MaterialTheme.colorScheme.primary

val OnBrand: Color
    @Composable get() = MaterialTheme.colorScheme.onPrimary

val Mint: Color
    @Composable get() = MaterialTheme.colorScheme.primaryContainer

val CourseColors: List<Color>
    /**
     * Converts the palette's ARGB ints to `Color` on every read, keeping the order of `fills`.
     */
    @Composable get() = LocalAppPalette.current.fills.map { Color(it) }

@Composable
fun ValmetoTheme(
    mode: String = "system",
    skin: String = "forest",
    glass: Boolean = true,
    liquid: Boolean = false,
    settings: Settings? = null,
    content: @Composable () -> Unit,
) {
    // The three backdrops are remembered separately. `liquidLayers` is keyed on all three, so it
    // is rebuilt only when one of those instances changes.
    val landscapeBackdrop = rememberLayerBackdrop()
    val pageBackdrop = rememberLayerBackdrop()
    val timetableBackdrop = rememberLayerBackdrop()
    val liquidLayers = remember(landscapeBackdrop, pageBackdrop, timetableBackdrop) { LiquidLayers(landscapeBackdrop, pageBackdrop, timetableBackdrop) }
    val context = LocalContext.current
    // Recomputed on each recomposition. It only takes effect when combined with both the `liquid`
    // and `glass` flags further down.
    val liquidSupported = liquidGlassSupported(context)
    // Remembered without keys, so one `GlassLayers` lives for as long as this theme stays in
    // composition.
    val glassLayers = remember { GlassLayers() }
    val dark = AppPalettes.isDark(mode, isSystemInDarkTheme())
    // The skin is applied before the custom theme, so a valid custom accent replaces the skin's
    // brand and container. Preview settings, when present, take precedence over the `settings`
    // argument.
    val palette = withCustomTheme(
        withSkin(if (dark) AppPalettes.dark else AppPalettes.light, skin),
        ThemeColorPreview.settings ?: settings,
    )

    @Composable
    fun animated(value: Int): Color {
        // Each call keeps its own animation state by its position in composition. The nine calls
        // below therefore run unconditionally and in a fixed order. On a palette change, each
        // color fades to its new value over 240 ms.
        return animateColorAsState(Color(value), animationSpec = tween(240), label = "themeColor").value
    }

    val background = animated(palette.background)
    val surface = animated(palette.surface)
    val ink = animated(palette.ink)
    val muted = animated(palette.muted)
    val brand = animated(palette.brand)
    val onBrand = animated(palette.onBrand)
    val container = animated(palette.container)
    val line = animated(palette.line)
    val danger = animated(palette.danger)
    // The default scheme supplies every role that `copy` below does not override.
    val base = if (dark) darkColorScheme() else lightColorScheme()
    val onError = if (dark) Color(0xFF601410) else Color.White
    // The inverse primary takes the brand color of the opposite light/dark palette.
    val inversePalette = withCustomTheme(
        withSkin(if (dark) AppPalettes.light else AppPalettes.dark, skin),
        ThemeColorPreview.settings ?: settings,
    )
    // Secondary and tertiary reuse the brand and container colors, so every accent in Material
    // components follows one brand. `inversePrimary` is built directly from `inversePalette`
    // rather than through `animated`, so it switches immediately instead of fading.
    val colors = base.copy(
        background = background,
        onBackground = ink,
        surface = surface,
        onSurface = ink,
        primary = brand,
        onPrimary = onBrand,
        primaryContainer = container,
        onPrimaryContainer = ink,
        secondary = brand,
        onSecondary = onBrand,
        secondaryContainer = container,
        onSecondaryContainer = ink,
        tertiary = brand,
        onTertiary = onBrand,
        tertiaryContainer = container,
        onTertiaryContainer = ink,
        surfaceVariant = container,
        onSurfaceVariant = muted,
        surfaceTint = brand,
        error = danger,
        outline = line,
        outlineVariant = line.copy(alpha = 0.65f),
        surfaceBright = surface,
        surfaceDim = background,
        surfaceContainer = background,
        surfaceContainerHigh = surface,
        surfaceContainerHighest = container,
        surfaceContainerLow = container,
        surfaceContainerLowest = surface,
        inverseSurface = ink,
        inverseOnSurface = surface,
        inversePrimary = Color(inversePalette.brand),
        onError = onError,
    )
    // When no activity is available, the window setup below is skipped and only the color scheme
    // is applied.
    val activity = LocalActivity.current
    // Transparent status bar with icon contrast matching the current light/dark mode.
    SideEffect {
        if (activity != null) {
            val window = activity.window
            // The property exists from API 29. Turning it off stops the system from drawing a
            // contrast scrim behind the transparent status bar.
            if (Build.VERSION.SDK_INT >= 29) window.isStatusBarContrastEnforced = false
            window.statusBarColor = android.graphics.Color.TRANSPARENT
            WindowCompat.getInsetsController(window, window.decorView).apply {
                // A "light" appearance means dark icons. Light mode therefore gets dark bar icons
                // and dark mode gets light ones.
                isAppearanceLightStatusBars = !dark
                isAppearanceLightNavigationBars = !dark
            }
        }
    }
    // Appearance settings fall back to a default `Settings()` when neither preview nor argument
    // settings exist. Liquid glass is enabled only when `liquid` and `glass` are both on and the
    // device supports it.
    CompositionLocalProvider(
        LocalAppearanceSettings provides (ThemeColorPreview.settings ?: settings ?: Settings()),
        LocalLiquidLayers provides liquidLayers,
        LocalLiquidEnabled provides (liquid && glass && liquidSupported),
        LocalAppPalette provides palette,
        LocalGlassEnabled provides glass,
        LocalGlassLayers provides glassLayers,
    ) {
        // `MaterialTheme` is nested inside the locals, so content sees both the custom locals and
        // the Material scheme.
        MaterialTheme(colorScheme = colors, typography = ValmetoTypography) {
            // The default content color is the animated ink, so text fades together with the rest
            // of the palette.
            CompositionLocalProvider(LocalContentColor provides ink, content = content)
        }
    }
}

/**
 * Colors are ARGB ints; [fills] are the 12 course colors, [icon] an optional custom icon color.
 */
data class AppPalette(
    val dark: Boolean,
    val background: Int,
    val surface: Int,
    val ink: Int,
    val muted: Int,
    val brand: Int,
    val onBrand: Int,
    val container: Int,
    val line: Int,
    val danger: Int,
    val fills: List<Int> = CoursePalette.rgb.map { it or 0xFF000000.toInt() },
    val icon: Int? = null,
)

/**
 * Holds the two base palettes that every skin and custom theme starts from.
 */
object AppPalettes {
    // The base palettes carry the forest skin.
    val light = AppPalette(
        dark = false,
        background = hex("#F4F7F3"),
        surface = hex("#FFFFFF"),
        ink = hex("#1B2420"),
        muted = hex("#5F6B65"),
        brand = hex("#2F7D5B"),
        onBrand = hex("#FFFFFF"),
        container = hex("#DDEFE5"),
        line = hex("#D3DCD6"),
        danger = hex("#C2413A"),
    )
    // Compared with the light palette, the dark palette pairs a lighter brand with a dark
    // `onBrand`, so filled brand elements keep their contrast.
    val dark = AppPalette(
        dark = true,
        background = hex("#0F1513"),
        surface = hex("#1A211E"),
        ink = hex("#E6ECE8"),
        muted = hex("#9AA7A0"),
        brand = hex("#7DD3A8"),
        onBrand = hex("#0E1A14"),
        container = hex("#22332B"),
        line = hex("#2E3A35"),
        danger = hex("#F2867C"),
    )

    /** "dark" and "light" force the mode; anything else follows the system. */
    fun isDark(mode: String, systemDark: Boolean): Boolean = when (mode) {
        "dark" -> true
        "light" -> false
        else -> systemDark
    }
}

/** Recolors brand and container for the skins ocean, dusk and sunset; forest and unknown skins keep the base. */
fun withSkin(palette: AppPalette, skin: String): AppPalette {
    // light brand, light container, dark brand, dark container
    val tones = when (skin) {
        "ocean" -> listOf("#245C9B", "#DCE7F5", "#8DB9F2", "#1E2C3E")
        "dusk" -> listOf("#6A4FA8", "#E8E1F6", "#C2A9F2", "#2B2340")
        "sunset" -> listOf("#C05A2E", "#F8E2D6", "#F3A27C", "#3B2519")
        else -> return palette
    }.map(::hex)
    // A dark palette takes the third and fourth tones and a light one the first two. Only `brand`
    // and `container` change; all other colors stay as they were.
    return if (palette.dark) palette.copy(brand = tones[2], container = tones[3])
    else palette.copy(brand = tones[0], container = tones[1])
}

/**
 * With customUI on, the custom accent becomes the brand, the custom surface tints surface and
 * background, and the custom icon color (when set) colors icons.
 */
fun withCustomTheme(palette: AppPalette, settings: Settings?): AppPalette {
    // If settings are absent or `customUI` is off, the palette is returned unchanged.
    if (settings == null || !settings.customUI) return palette
    // An unparseable accent discards the whole custom theme, including any valid surface or icon
    // color.
    val accent = runCatching { hex(settings.customAccent) }.getOrNull() ?: return palette
    // An unparseable or absent surface tone leaves both `surface` and `background` untouched.
    val tone = runCatching { hex(settings.customSurface) }.getOrNull()
    // Linear interpolation: an amount of 0 keeps `base`, and 1 gives `over`. For example, 0.14
    // moves the result 14% of the way toward the accent.
    fun blend(base: Int, over: Int, amount: Float) = androidx.compose.ui.graphics.lerp(Color(base), Color(over), amount).toArgb()
    // Accents brighter than luminance 0.55 get dark `onBrand` text, and darker ones get white. The
    // container mixes the accent into the untinted surface, 24% in dark mode and 14% in light. An
    // unparseable icon color falls back to the palette's existing `icon`.
    return palette.copy(
        brand = accent,
        onBrand = if (Color(accent).luminance() > 0.55f) hex("#101418") else hex("#FFFFFF"),
        container = blend(palette.surface, accent, if (palette.dark) 0.24f else 0.14f),
        surface = tone?.let { blend(palette.surface, it, 0.10f) } ?: palette.surface,
        background = tone?.let { blend(palette.background, it, 0.12f) } ?: palette.background,
        icon = settings.customIcon?.let { runCatching { hex(it) }.getOrNull() } ?: palette.icon,
    )
}

/**
 * Starts from the Material 3 default typography and changes only the weight of `titleLarge` and
 * `titleMedium` to SemiBold.
 */
val ValmetoTypography = Typography(
    titleLarge = Typography().titleLarge.copy(fontWeight = FontWeight.SemiBold),
    titleMedium = Typography().titleMedium.copy(fontWeight = FontWeight.SemiBold),
)
