package app.valmeto.mobile

/** Content type used when every item shares the same (null) type. */
val timetablePreviewItemsNullContentType: (Any?) -> Any? = { null }
