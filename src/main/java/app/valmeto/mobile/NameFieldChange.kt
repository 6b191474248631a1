/*
 * Cuts typed name text to 80 characters, puts it into a copy of the captured row, and passes that
 * copy, the field key "name" and the shared table state to updateRow.
 */
package app.valmeto.mobile

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

class NameFieldChange(
    private val row: TableDraft,
    private val rows: MutableState<List<TableDraft>>,
    private val index: Int,
    private val lastField: MutableState<String?>,
    private val lastEdit: MutableLongState,
    private val past: MutableState<List<Any>>,
    private val future: MutableState<List<Any>>,
    private val error: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(text: String) {
        // A 100-character name keeps its first 80; the copy is built from the captured row, not
        // from the current entry in rows.
        updateRow(
            row,
            rows,
            index,
            lastField,
            lastEdit,
            past,
            future,
            error,
            row.copy(name = text.take(80)),
            "name",
        )
    }
}
