/*
 * Access-ordered LinkedHashMap used as an LRU cache of label layouts; each insert that pushes the
 * size past 256 evicts the least recently accessed entry.
 */
package app.valmeto.mobile

import java.util.LinkedHashMap

class TimetableViewLabelLayouts : LinkedHashMap<TimetableView.LabelKey, TimetableView.LabelLayout>(128, 0.75f, true) {
    override fun removeEldestEntry(
        eldest: MutableMap.MutableEntry<TimetableView.LabelKey, TimetableView.LabelLayout>?
    ) = size > 256
}
