/*
 * Turns a span function over items into one taking an index, and calls it with the grid's span
 * scope as receiver.
 */
package app.valmeto.mobile

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class CourseOverviewItemsSpan(private val span: LazyGridItemSpanScope.(Any?) -> GridItemSpan, private val items: List<Any?>) :
    (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = scope.span(items[index])
}
