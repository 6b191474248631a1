/*
 * Turns an item key function into a lookup by index over items.
 */
package app.valmeto.mobile

class CourseOverviewItemsKey(private val key: (Any?) -> Any?, private val items: List<Any?>) :
    (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
