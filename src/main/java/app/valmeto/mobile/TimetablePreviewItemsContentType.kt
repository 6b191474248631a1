package app.valmeto.mobile

/** Maps a lazy-list index to the content type of the item at that position. */
fun <T> timetablePreviewItemsContentType(contentType: (T) -> Any?, items: List<T>): (Int) -> Any? = { index ->
    contentType(items[index])
}
