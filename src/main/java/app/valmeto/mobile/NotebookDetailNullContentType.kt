/*
 * A content-type function that returns null for every item, whatever its value.
 */
package app.valmeto.mobile

internal val NotebookDetailNullContentType = { _: Any? -> null }
