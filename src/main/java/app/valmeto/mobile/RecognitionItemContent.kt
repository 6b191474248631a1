/*
 * Renders the chat message at a lazy-list index and fades it in over 240 ms when motion is on, or
 * at once when it is off.
 */
package app.valmeto.mobile

import androidx.compose.animation.core.tween
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal class RecognitionItemContent(
    private val items: List<IndexedValue<AiChatMessage>>,
    private val motion: Boolean,
    private val visibleMessages: List<IndexedValue<AiChatMessage>>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index looks up items, not visibleMessages, so an index outside items throws.
        val item = items[index]
        val message = item.value
        AiMessage(
            message,
            with(scope) {
                Modifier.animateItem(
                    fadeInSpec = tween(if (motion) 240 else 0),
                    placementSpec = null,
                    fadeOutSpec = null
                )
            },
            motion,
            // True only for the most recent message sent by the user.
            item.value.id == visibleMessages.lastOrNull { visible -> visible.value.fromUser }?.value?.id
        )
    }
}
