/*
 * Shared building blocks for the screens: color accessors read during composition, text pickers
 * that follow AppLanguage.english, and glass-styled surfaces, cards, buttons, a dialog and a
 * screen heading. The surfaces and buttons paint their background through liveGlass with their own
 * shape and tint. LocalGlassEnabled decides the highlight, whether a button's container moves into
 * the glass, and how opaque the dialog is. WhiteCard and GlassCard are GlassSurface with a fixed
 * shape and padding, PrimaryButton is GlassButton with a text label, and content inside a
 * GlassSurface draws in ink by default.
 */
package app.valmeto.mobile

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

// Lower-case color names the screens read; they follow the theme like their capitalized forms.
val ink: Color
    @Composable get() = Ink

val muted: Color
    @Composable get() = Muted

val brand: Color
    @Composable get() = Brand

val bg: Color
    @Composable get() = Bg

val surfaceColor: Color
    @Composable get() = SurfaceColor

val courseColors: List<Color>
    @Composable get() = CourseColors

/** The custom icon color when one is set, otherwise the brand color. */
val iconColor: Color
    @Composable get() = LocalAppPalette.current.icon?.let { Color(it) } ?: Brand

/**
 * Default shape of GlassSurface, with 20dp rounded corners; the cards pass their own 22dp shape
 * instead.
 */
val chatShape: Shape = RoundedCornerShape(20.dp)

/**
 * Picks by the language flag at the moment of the call: English when AppLanguage.english is set,
 * otherwise the Chinese text even if it is blank, unlike settingsStatus.
 */
fun recordingCopy(zh: String, en: String): String = if (AppLanguage.english) en else zh

/**
 * Same rule as recordingCopy, for settings text.
 */
fun settingsCopy(zh: String, en: String): String = if (AppLanguage.english) en else zh

/** A status line of the settings screen: the English text, or the Chinese one when there is one. */
fun settingsStatus(zh: String, en: String): String = if (AppLanguage.english || zh.isBlank()) en else zh

/**
 * Same rule again, for task text.
 */
fun taskCopy(zh: String, en: String): String = if (AppLanguage.english) en else zh

/** Bilingual labels shared by the recording screens. */
object AppText {
    /**
     * Holds both texts and picks on each get() call, so the entries below, created once with the
     * object, follow any later change of the language flag.
     */
    class Entry(private val zh: String, private val en: String) {
        fun get(): String = if (AppLanguage.english) en else zh
    }

    val newFolder = Entry("新建文件夹", "New folder")
    val renameFolder = Entry("重命名文件夹", "Rename folder")
    val removeFromFolder = Entry("移出文件夹", "Remove from folder")
    val recordingsSelect = Entry("加入笔记", "To notes")
    val confirm = Entry("确定", "OK")
    val cancel = Entry("取消", "Cancel")
}

/**
 * Alias of the filled Material icon set, so screens can write AppIcons.X.
 */
val AppIcons = Icons.Filled

/**
 * Pass-through to Material Icon for vector images; the tint defaults to the ambient content color,
 * which is ink inside a GlassSurface.
 */
@Composable
fun AppIcon(
    imageVector: ImageVector,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    tint: Color = LocalContentColor.current,
) = Icon(imageVector, contentDescription, modifier, tint)

/**
 * Same pass-through for painter images.
 */
@Composable
fun AppIcon(
    painter: Painter,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    tint: Color = LocalContentColor.current,
) = Icon(painter, contentDescription, modifier, tint)

/** A surface on glass: [tint] (defaults to [color]) fills it, over the blurred layer when glass is on. */
@Composable
fun GlassSurface(
    modifier: Modifier = Modifier,
    shape: Shape = chatShape,
    color: Color = surfaceColor,
    border: BorderStroke? = null,
    onClick: (() -> Unit)? = null,
    tint: Color = color,
    content: @Composable () -> Unit,
) {
    // Whether glass is on or off, the tint is laid at full alpha; the flag only switches the
    // highlight between 1 and 0.
    val glass = LocalGlassEnabled.current
    // Modifier order: the glass background comes first, then the border on the same shape over it,
    // then click handling. propagateMinConstraints passes the box's minimum size to the content so
    // that it fills the surface.
    Box(
        modifier
            .liveGlass(shape, tint, tintAlpha = 1f, highlight = if (glass) 1f else 0f)
            .then(if (border != null) Modifier.border(border, shape) else Modifier)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
        propagateMinConstraints = true,
    ) {
        CompositionLocalProvider(LocalContentColor provides ink, content = content)
    }
}

@Composable
fun WhiteCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // The tint defaults to the surface color itself, so the card keeps that color's own opacity;
    // 16dp inner padding and 6dp between children.
    GlassSurface(modifier.fillMaxWidth(), RoundedCornerShape(22.dp), surfaceColor) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp), content = content)
    }
}

/** Like [WhiteCard] but lets more of the glass show through. */
@Composable
fun GlassCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // The tint keeps the surface color but scales its alpha by 0.7: an opaque surface gives 0.7,
    // and one at 0.8 gives 0.56.
    GlassSurface(modifier.fillMaxWidth(), RoundedCornerShape(22.dp), surfaceColor.copy(alpha = surfaceColor.alpha * 0.7f)) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp), content = content)
    }
}

@Composable
fun GlassButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    shape: Shape = ButtonDefaults.shape,
    colors: ButtonColors = ButtonDefaults.buttonColors(),
    contentPadding: PaddingValues = ButtonDefaults.ContentPadding,
    content: @Composable RowScope.() -> Unit,
) {
    // With glass on, the container color (or the disabled one when disabled) becomes the glass
    // tint at 0.88 alpha, and Button's own container is made transparent so the color is laid
    // once. With glass off, the Material colors apply unchanged.
    val glass = LocalGlassEnabled.current
    Button(
        onClick,
        if (glass) modifier.liveGlass(shape, if (enabled) colors.containerColor else colors.disabledContainerColor, tintAlpha = 0.88f) else modifier,
        enabled,
        shape,
        if (glass) colors.copy(containerColor = Color.Transparent) else colors,
        contentPadding = contentPadding,
        content = content,
    )
}

@Composable
fun GlassOutlinedButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    shape: Shape = ButtonDefaults.outlinedShape,
    contentPadding: PaddingValues = ButtonDefaults.ContentPadding,
    content: @Composable RowScope.() -> Unit,
) {
    // Unlike GlassButton, this reads no glass flag: the surface color is always laid through
    // liveGlass at 0.6 alpha with no highlight, and the label takes the brand color.
    OutlinedButton(
        onClick,
        modifier.liveGlass(shape, surfaceColor, tintAlpha = 0.6f, highlight = 0f),
        enabled,
        shape,
        ButtonDefaults.outlinedButtonColors(contentColor = brand),
        contentPadding = contentPadding,
        content = content,
    )
}

@Composable
fun PrimaryButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
    // Uses GlassButton's default shape, colors and padding; only the label text is set.
    GlassButton(onClick, modifier, enabled) { Text(text) }
}

@Composable
fun GlassAlertDialog(
    onDismissRequest: () -> Unit,
    confirmButton: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    dismissButton: (@Composable () -> Unit)? = null,
    title: (@Composable () -> Unit)? = null,
    text: (@Composable () -> Unit)? = null,
    shape: Shape = RoundedCornerShape(28.dp),
) {
    // The container comes from the palette's surface value, at 0.94 alpha with glass on so a
    // little shows through, and opaque otherwise; title and body draw in ink.
    AlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = confirmButton,
        modifier = modifier,
        dismissButton = dismissButton,
        title = title,
        text = text,
        shape = shape,
        containerColor = Color(LocalAppPalette.current.surface).copy(alpha = if (LocalGlassEnabled.current) 0.94f else 1f),
        titleContentColor = ink,
        textContentColor = ink,
    )
}

/** Page title row below the status bar, with a back button and optional trailing actions. */
@Composable
fun ScreenHeading(title: String, onBack: () -> Unit, actions: @Composable RowScope.() -> Unit = {}) {
    // The status-bar inset comes before the inner padding, so the row starts below the bar and the
    // 8dp and 6dp are added on top of it.
    Row(
        Modifier.fillMaxWidth().windowInsetsPadding(WindowInsets.statusBars).padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onBack) { AppIcon(Icons.AutoMirrored.Filled.ArrowBack, recordingCopy("返回", "Back"), tint = iconColor) }
        // weight(1f) makes the title take only the width left after the back button and actions,
        // so a long title is squeezed rather than the actions.
        Text(title, Modifier.weight(1f), color = ink, style = MaterialTheme.typography.titleLarge)
        actions()
    }
}
