/*
 * Camera zoom factor and pan offset, with the pan in content units.
 */
package app.valmeto.mobile

import androidx.compose.ui.geometry.Offset

data class MindMapViewport(val zoom: Float, val pan: Offset)
