package app.valmeto.mobile

/** The schedule as lines for an AI request: every course line, then every deadline line. */
object ScheduleExchange {
    fun encode(data: AppData): List<String> =
        data.courses.map { CourseExchange.encodeCourse(it) } + data.deadlines.map { DeadlineExchange.encodeDeadline(it) }
}
