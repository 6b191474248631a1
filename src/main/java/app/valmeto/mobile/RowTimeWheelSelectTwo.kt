package app.valmeto.mobile

import androidx.compose.runtime.MutableState

private class RowTimeWheelSelectTwo(
    private val row: TableDraft,
    private val rowTimeWheel: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Holds one row id at a time, replacing any earlier one. This has the same effect as
        // RowTimeWheelSelectOne.
        rowTimeWheel.value = row.source.id
    }
}
