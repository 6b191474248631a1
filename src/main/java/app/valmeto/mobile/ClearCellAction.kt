/*
 * Clears a cell by sending empty text to its change handler.
 */
package app.valmeto.mobile

class ClearCellAction(
    private val change: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        change("")
    }
}
