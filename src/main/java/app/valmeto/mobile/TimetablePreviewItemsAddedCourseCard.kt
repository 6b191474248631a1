package app.valmeto.mobile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** Renders each added course of [items] as a change card against [merged]. */
fun timetablePreviewItemsAddedCourseCard(
    items: List<Course>,
    en: Boolean,
    merged: AppData
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val course = items[index]
    PreviewChangeCard(if (en) "Add" else "新增", null, course, merged)
}
