/*
 * Turns an item content-type function into a lookup by index over items.
 */
package app.valmeto.mobile

class CourseOverviewItemsContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) :
    (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
