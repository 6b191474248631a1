/*
 * Adds the row's source id to the shared selected set when the value is true, and removes it
 * otherwise.
 */
package app.valmeto.mobile

import androidx.compose.runtime.MutableState

class RowSelectionChange(
    private val row: TableDraft,
    private val selected: MutableState<Set<String>>,
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        selected.value = if (value) {
            selected.value + row.source.id
        } else {
            selected.value - row.source.id
        }
    }
}
