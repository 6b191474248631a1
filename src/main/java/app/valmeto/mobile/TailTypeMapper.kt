/*
 * Maps a list position to a content type by applying contentType to that string.
 */
package app.valmeto.mobile

class TailTypeMapper(private val contentType: (String) -> Any?, private val items: List<String>) : Function1<Int, Any?> {
    override fun invoke(index: Int) = contentType(items[index])
}
