package app.valmeto.mobile

import androidx.compose.runtime.MutableState

class EndTimePick(
    private val row: TableDraft,
    private val rowTimeWheel: MutableState<Triple<TableDraft, Boolean, Int>?>,
) : () -> Unit {
    override fun invoke() {
        // Opens the wheel on the row's end time, replacing any wheel opened
        // before; StartTimePick opens it on the start time.
        rowTimeWheel.value = Triple(row, false, parseTime(row.end) ?: 0)
    }
}
