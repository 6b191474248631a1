package app.valmeto.mobile

import im.valmeto.shared.TodoRecord

/** 截止日期为空的任务排到最后。 */
internal fun Comparator<TodoRecord>.thenByDueDate(): Comparator<TodoRecord> =
    thenBy { it.dueDate ?: "9999" }
