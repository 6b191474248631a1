/*
 * Maps a list position to a key by applying key to that string.
 */
package app.valmeto.mobile

class TailKeyMapper(private val key: (String) -> Any, private val items: List<String>) : Function1<Int, Any> {
    override fun invoke(index: Int) = key(items[index])
}
