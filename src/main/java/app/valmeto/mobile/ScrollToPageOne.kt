/*
 * Animates the pager to index 1, the second page, and suspends until it finishes.
 */
package app.valmeto.mobile

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollToPageOne(pager: PagerState) = pager.animateScrollToPage(1)
