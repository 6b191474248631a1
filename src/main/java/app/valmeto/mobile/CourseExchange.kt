package app.valmeto.mobile

import im.valmeto.shared.WireCodec

object CourseExchange {
    fun encode(courses: List<Course>): String = courses.joinToString("\n", transform = ::encodeCourse)

    fun encodeCourse(course: Course, includeId: Boolean = true): String =
        WireCodec.encodeCourse(course.shared().let { if (includeId) it else it.copy(id = "") })
}
