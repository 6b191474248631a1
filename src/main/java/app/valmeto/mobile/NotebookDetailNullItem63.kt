package app.valmeto.mobile

/**
 * Key or content-type function that returns null for every item.
 */
private val NotebookDetailNullItem63 = { _: Any? -> null }
