package app.valmeto.mobile

import im.valmeto.shared.TodoRecord

data class ScheduleRecords(
    val courses: List<Course>,
    val deadlines: List<Deadline>,
    val errors: List<String>,
    val todos: List<TodoRecord> = emptyList(),
)
