/*
 * Cuts typed address text to 300 characters, puts it into a copy of the captured row, and passes
 * that copy, the field key "address" and the shared table state to updateRow.
 */
package app.valmeto.mobile

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

class AddressFieldChange(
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
        // A 350-character paste keeps its first 300; the copy is built from the captured row, not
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
            row.copy(address = text.take(300)),
            "address",
        )
    }
}
