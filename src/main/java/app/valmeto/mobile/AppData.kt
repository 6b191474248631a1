/*
 * Holds the whole app state in one immutable value; collections default to empty and settings to
 * Settings(), so AppData() needs no arguments.
 */
package app.valmeto.mobile

import im.valmeto.shared.TodoRecord

data class AppData(
    val courses: List<Course> = emptyList(),
    val settings: Settings = Settings(),
    val deadlines: List<Deadline> = emptyList(),
    val notes: List<LessonNote> = emptyList(),
    val weeklyRemarks: Map<String, String> = emptyMap(),
    val todos: List<TodoRecord> = emptyList()
)
