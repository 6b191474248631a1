/*
 * Cuts typed day text to one character, puts it into a copy of the captured row, and passes that
 * copy, the field key "day" and the shared table state to updateRow.
 */
package app.valmeto.mobile

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

class DayFieldChange(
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
        // Only the first character is kept: "Mo" becomes "M", and empty text stays empty.
        updateRow(
            row,
            rows,
            index,
            lastField,
            lastEdit,
            past,
            future,
            error,
            row.copy(day = text.take(1)),
            "day",
        )
    }
}
