package app.valmeto.mobile

/** Maps a lazy-list index to the key of the item at that position. */
fun <T> timetablePreviewItemsKey(key: (T) -> Any, items: List<T>): (Int) -> Any = { index ->
    key(items[index])
}
