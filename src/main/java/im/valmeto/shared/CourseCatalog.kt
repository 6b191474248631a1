/*
 * Keeps a course list's colors consistent and splits weeks off a course. key groups rows by
 * trimmed name, teacher, address and room. The color methods give each key one color, and
 * editWeeks rebuilds the list and then passes the old list to reconcileColors.
 */
package im.valmeto.shared

object CourseCatalog {
    fun key(course: CourseRecord): String {
        return WireCodec.join(listOf(course.name.trim(), course.teacher.trim(), course.address.trim(), course.room.trim()))
    }

    /** 改一门课的颜色时，它所有重复行（同名、同老师、同地点）一起改。 */
    fun applyEditedColor(courses: List<CourseRecord>, original: CourseRecord, edited: CourseRecord): List<CourseRecord> {
        if (original.color == edited.color) return courses
        // Rows are matched on the edited row's key, so every duplicate of it takes the new color.
        return courses.map { if (key(it) == key(edited)) it.copy(color = edited.color) else it }
    }

    /**
     * Existing colors are authoritative: each course keeps the first color
     * recorded for it in [previous].  A row whose color changed against its
     * previous version recolors every row of the same course; courses not
     * seen before keep their first incoming color.
     */
    fun reconcileColors(previous: List<CourseRecord>, incoming: List<CourseRecord>): List<CourseRecord> {
        val previousByID = previous.associateBy { it.id }
        val byKey = linkedMapOf<String, Int>()
        // putIfAbsent keeps the first color that previous records for each key.
        previous.forEach { byKey.putIfAbsent(key(it), it.color) }
        for (course in incoming) {
            val before = previousByID[course.id]
            // A changed color on a known id overrides its key, and the last such row wins.
            // Example: previous A is red and incoming A is blue, so every A row becomes blue.
            if (before != null && before.color != course.color) byKey[key(course)] = course.color
        }
        incoming.forEach { byKey.putIfAbsent(key(it), it.color) }
        return incoming.map { it.copy(color = byKey.getValue(key(it))) }
    }

    /** Splits the selected weeks off into a separate course built from [edited]. */
    @Throws(IllegalArgumentException::class)
    fun editWeeks(
        courses: List<CourseRecord>,
        originalID: String,
        edited: CourseRecord,
        selected: List<Int>,
        splitID: String,
    ): List<CourseRecord> {
        val original = checkNotNull(courses.firstOrNull { it.id == originalID }) { "课程已不存在" }
        require(original.date == null && edited.date == null) { "单次安排请直接编辑日期" }
        val target = selected.toSet()
        require(target.isNotEmpty() && target.all(original.weeks::contains)) { "请选择课程已有的周次" }
        require(splitID.isNotBlank() && courses.none { it.id == splitID }) { "拆分课程 ID 重复" }
        val remaining = original.weeks.filterNot(target::contains)
        // Selecting every week reuses originalID, so the split row replaces the original. Example:
        // weeks [1,2,3] with [2,3] selected leave [1] under originalID and [2,3] under splitID.
        val separateID = if (remaining.isEmpty()) originalID else splitID
        val separate = edited.copy(
            id = separateID,
            weeks = target.sorted(),
            excluded = edited.excluded.map { ScheduleRules.adding(edited.day - original.day, it) },
        )
        ScheduleRules.validateCourse(separate)
        val next = courses.flatMap { course ->
            if (course.id != originalID) listOf(course)
            else (if (remaining.isEmpty()) emptyList() else listOf(original.copy(weeks = remaining))) + separate
        }
        return reconcileColors(
            courses,
            next.map { if (key(it) == key(separate)) it.copy(color = separate.color) else it },
        )
    }
}
