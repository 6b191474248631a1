/*
 * Describes one drop target: its key, bounds, folder flag and optional insertion side.
 */
package app.valmeto.mobile

import androidx.compose.ui.geometry.Rect

data class RecordingDropZone(
    val key: String,
    val folder: Boolean,
    val bounds: Rect,
    val parent: String? = null,
    val insertAfter: Boolean? = null,
    val title: String = ""
)
