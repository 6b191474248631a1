package app.valmeto.mobile

/** Courses and deadlines that a schedule preview would add, change or remove. Each entry in `changed`
 *  and `changedDeadlines` pairs two versions of the same item. */
data class SchedulePreviewDelta(
    val added: List<Course>,
    val changed: List<Pair<Course, Course>>,
    val removed: List<Course>,
    val addedDeadlines: List<Deadline>,
    val changedDeadlines: List<Pair<Deadline, Deadline>>,
    val removedDeadlines: List<Deadline>,
) {
    /**
     * Each count sums courses and deadlines, so one changed course plus two changed deadlines
     * gives changedCount 3.
     */
    val addedCount: Int get() = added.size + addedDeadlines.size
    val changedCount: Int get() = changed.size + changedDeadlines.size
    val removedCount: Int get() = removed.size + removedDeadlines.size
}
