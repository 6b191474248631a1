/*
 * Renders one row of an editable batch table inside a lazy list: a selection checkbox, text cells
 * for name, day, address and room, and two tappable time fields for start and end. Rows alternate
 * background colour by index. Each cell's handler is built through remember and is given the
 * draft, the shared rows list, the last-field and last-edit markers, the past and future lists and
 * the error state. The edit classes below route a new value through batchRowEdit. That function
 * copies the draft with one field replaced and passes the copy, with a field tag, to updateRow.
 */
package app.valmeto.mobile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Holds the state shared by every row, so one instance can draw any index of items; handlers built
 * per row capture these same state objects.
 */
class BatchRowItem(
    private val items: List<TableDraft>,
    private val selected: MutableState<Set<String>>,
    private val rows: MutableState<List<TableDraft>>,
    private val lastField: MutableState<String?>,
    private val lastEdit: MutableLongState,
    private val past: MutableState<List<Any>>,
    private val future: MutableState<List<Any>>,
    private val error: MutableState<String?>,
    private val rowTimeWheel: MutableState<Triple<TableDraft, Boolean, Int>?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // i must be a valid index into items, or this throws; the row shows the draft at that
        // position.
        val draft = items[i]
        // Even indices use surfaceColor and odd ones use bg, so index 0 gets surfaceColor, index 1
        // gets bg and index 2 gets surfaceColor again.
        Row(Modifier.background(if (i % 2 == 0) surfaceColor else bg).padding(horizontal=0.dp, vertical = 3.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // The box is checked when the draft's source id is in the selected set; the handler is
            // rebuilt only when the draft changes.
            Checkbox(checked = draft.source.id in selected.value, onCheckedChange = remember(draft) { RowSelectionChange(draft, selected) }, modifier = Modifier.width(52.dp))
            // The key includes i as well as the draft because the handler is given the index, so a
            // row shown at a new position gets a new handler; the name cell is the only clearable
            // one.
            batchCell(draft.name, 160, true, remember(draft, i) { NameFieldChange(draft, rows, i, lastField, lastEdit, past, future, error) })
            batchCell(draft.day, 76, false, remember(draft, i) { DayFieldChange(draft, rows, i, lastField, lastEdit, past, future, error) })
            // Time handlers receive only the draft and the wheel state, so they are keyed on the
            // draft alone.
            SingleTimeValueField(draft.start, "开始", Modifier.width(106.dp), remember(draft) { StartTimePick(draft, rowTimeWheel) })
            SingleTimeValueField(draft.end, "结束", Modifier.width(106.dp), remember(draft) { EndTimePick(draft, rowTimeWheel) })
            batchCell(draft.address, 260, false, remember(draft, i) { AddressFieldChange(draft, rows, i, lastField, lastEdit, past, future, error) })
            batchCell(draft.room, 128, false, remember(draft, i) { RoomFieldChange(draft, rows, i, lastField, lastEdit, past, future, error) })
        }
    }
}

/**
 * A (String) -> Unit as a data class, so two instances built from equal fields compare equal; the
 * same shape repeats below for day, address and room.
 */
private data class NameEdit(
    val draft: TableDraft,
    val rows: MutableState<List<TableDraft>>,
    val i: Int,
    val lastField: MutableState<String?>,
    val lastEdit: MutableLongState,
    val past: MutableState<List<Any>>,
    val future: MutableState<List<Any>>,
    val error: MutableState<String?>
) : (String) -> Unit {
    /**
     * The tag string passed here names the field for updateRow, and the copy changes only name.
     */
    override fun invoke(value: String) = batchRowEdit(draft, rows, i, lastField, lastEdit, past, future, error, "name") { d -> d.copy(name = value) }
}

private data class DayEdit(
    val draft: TableDraft,
    val rows: MutableState<List<TableDraft>>,
    val i: Int,
    val lastField: MutableState<String?>,
    val lastEdit: MutableLongState,
    val past: MutableState<List<Any>>,
    val future: MutableState<List<Any>>,
    val error: MutableState<String?>
) : (String) -> Unit {
    override fun invoke(value: String) = batchRowEdit(draft, rows, i, lastField, lastEdit, past, future, error, "day") { d -> d.copy(day = value) }
}

private data class AddressEdit(
    val draft: TableDraft,
    val rows: MutableState<List<TableDraft>>,
    val i: Int,
    val lastField: MutableState<String?>,
    val lastEdit: MutableLongState,
    val past: MutableState<List<Any>>,
    val future: MutableState<List<Any>>,
    val error: MutableState<String?>
) : (String) -> Unit {
    override fun invoke(value: String) = batchRowEdit(draft, rows, i, lastField, lastEdit, past, future, error, "address") { d -> d.copy(address = value) }
}

private data class RoomEdit(
    val draft: TableDraft,
    val rows: MutableState<List<TableDraft>>,
    val i: Int,
    val lastField: MutableState<String?>,
    val lastEdit: MutableLongState,
    val past: MutableState<List<Any>>,
    val future: MutableState<List<Any>>,
    val error: MutableState<String?>
) : (String) -> Unit {
    override fun invoke(value: String) = batchRowEdit(draft, rows, i, lastField, lastEdit, past, future, error, "room") { d -> d.copy(room = value) }
}

/** An edit of one field, written through [updateRow]. */
private fun batchRowEdit(
    draft: TableDraft,
    rows: MutableState<List<TableDraft>>,
    i: Int,
    lastField: MutableState<String?>,
    lastEdit: MutableLongState,
    past: MutableState<List<Any>>,
    future: MutableState<List<Any>>,
    error: MutableState<String?>,
    field: String,
    change: (TableDraft) -> TableDraft
) = updateRow(draft, rows, i, lastField, lastEdit, past, future, error, change(draft), field)

/** A text cell [width] dp wide; a clearable one has a button that empties it. */
@Composable
private fun batchCell(value: String, width: Int, clearable: Boolean, onChange: (String) -> Unit) {
    // The trailing clear button appears only when clearable is true; it is built from the same
    // onChange, so clearing goes through the cell's normal edit path.
    OutlinedTextField(
        value, onChange, Modifier.width(width.dp).padding(horizontal = 4.dp), singleLine = true,
        trailingIcon = if (clearable) { { IconButton(ClearCellAction(onChange), content = ComposableSingletons.clearTextIcon) } } else null
    )
}

/** A time shown as text; tapping it opens the time wheel. */
@Composable
private fun SingleTimeValueField(value: String, label: String, modifier: Modifier, onClick: () -> Unit) {
    // onClickLabel gives the accessibility action its label (开始 or 结束), and the vertical padding
    // enlarges the tap area around the text.
    Text(value, modifier.clickable(onClickLabel = label, onClick = onClick).padding(horizontal = 8.dp, vertical = 16.dp), color = ink)
}
