package app.valmeto.mobile

import im.valmeto.shared.TodoRecord

internal class TodoCompletedComparator : Comparator<TodoRecord> {
    override fun compare(a: TodoRecord, b: TodoRecord): Int = compareValues(a.completed, b.completed)
}
