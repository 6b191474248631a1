package app.valmeto.mobile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/** Renders each hint of [items] as muted small text, without its "提示：" prefix. */
fun timetablePreviewItemsHint(items: List<String>): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val s = items[index]
    Text(
        localized(s.removePrefix("提示：")),
        color = muted,
        style = MaterialTheme.typography.bodySmall
    )
}
