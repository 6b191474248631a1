/*
 * Orders module selections by their date, ascending, using compareValues.
 */
package app.valmeto.mobile

class ModuleSelectionDateComparator : Comparator<ModuleSelection> {
    override fun compare(a: ModuleSelection, b: ModuleSelection): Int =
        compareValues(a.date, b.date)
}
