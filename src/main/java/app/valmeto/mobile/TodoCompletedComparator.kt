package app.valmeto.mobile

import im.valmeto.shared.TodoRecord

private class TodoCompletedComparator : Comparator<TodoRecord> {
    override fun compare(a: TodoRecord, b: TodoRecord): Int = compareValues(a.completed, b.completed)
}
