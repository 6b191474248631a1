/*
 * An immutable to-do item with an optional due date, due minute and source note.
 */
package im.valmeto.shared

data class TodoRecord(val id: String, val title: String, val details: String, val dueDate: String?, val dueMinute: Int?, val completed: Boolean, val sourceNoteID: String?)
