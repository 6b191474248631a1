package app.valmeto.mobile

import androidx.compose.runtime.MutableState

class StartTimePick(
    private val row: TableDraft,
    private val rowTimeWheel: MutableState<Triple<TableDraft, Boolean, Int>?>,
) : () -> Unit {
    override fun invoke() {
        // Opens the wheel on the row's start time, replacing any wheel opened
        // before; EndTimePick opens it on the end time.
        rowTimeWheel.value = Triple(row, true, parseTime(row.start) ?: 0)
    }
}
