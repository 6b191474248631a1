/*
 * Describes a folder with a random UUID id, a title and an expanded flag.
 */
package app.valmeto.mobile

import java.util.UUID

data class RecordingFolder(val id: String = UUID.randomUUID().toString(), val title: String, val expanded: Boolean = true)
