package app.valmeto.mobile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/** Renders each error of [items] as small text in the error colour. */
fun timetablePreviewItemsError(items: List<String>): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val s = items[index]
    Text(
        localized(s),
        color = MaterialTheme.colorScheme.error,
        style = MaterialTheme.typography.bodySmall
    )
}
