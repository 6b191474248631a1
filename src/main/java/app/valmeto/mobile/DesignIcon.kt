/*
 * Draws one of a fixed set of named design icons: the name is mapped to a drawable resource, which
 * is loaded and handed to AppIcon together with the caller's description, modifier and tint. The
 * tint defaults to ink, so callers only pass a color to override it.
 */
package app.valmeto.mobile

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource

@Composable
fun DesignIcon(
    name: String,
    description: String? = null,
    modifier: Modifier = Modifier,
    tint: Color = ink,
) {
    // Names must match exactly, including case and hyphens. Any unlisted, misspelled or empty name
    // falls back to the file drawable, so a typo shows the wrong icon instead of failing. A new
    // icon needs both a drawable and a branch here.
    val iconRes = when (name) {
        "arrow-left" -> R.drawable.design_arrow_left
        "arrow-up" -> R.drawable.design_arrow_up
        "audio-lines" -> R.drawable.design_audio_lines
        "book-open" -> R.drawable.design_book_open
        "check" -> R.drawable.design_check
        "chevron-down" -> R.drawable.design_chevron_down
        "ellipsis" -> R.drawable.design_ellipsis
        "file" -> R.drawable.design_file
        "folder" -> R.drawable.design_folder
        "folder-open" -> R.drawable.design_folder_open
        "folder-plus" -> R.drawable.design_folder_plus
        "globe" -> R.drawable.design_globe
        "layers" -> R.drawable.design_layers
        "message-circle" -> R.drawable.design_message_circle
        "mic" -> R.drawable.design_mic
        "pause" -> R.drawable.design_pause
        "plus" -> R.drawable.design_plus
        "search" -> R.drawable.design_search
        "sparkles" -> R.drawable.design_sparkles
        "trash-2" -> R.drawable.design_trash_2
        "upload" -> R.drawable.design_upload
        "x" -> R.drawable.design_x
        else -> R.drawable.design_file
    }
    // The description goes to AppIcon unchanged.
    AppIcon(painterResource(iconRes), description, modifier, tint)
}
