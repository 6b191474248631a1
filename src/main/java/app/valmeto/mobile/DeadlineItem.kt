package app.valmeto.mobile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
private fun LazyItemScope.DeadlineItem(items: List<Deadline>, index: Int) {
    // The index must be within items, or this throws.
    val deadline = items[index]
    WhiteCard { deadlineCardContent(deadline) }
}
