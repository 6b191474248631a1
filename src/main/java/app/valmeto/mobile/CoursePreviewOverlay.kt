/*
 * Groups three callbacks: a float-and-Rect frame supplier, a close action, a closing query.
 */
package app.valmeto.mobile

import androidx.compose.ui.geometry.Rect

class CoursePreviewOverlay(
    val frame: () -> Pair<Float, Rect>,
    val close: () -> Unit,
    val closing: () -> Boolean
)
