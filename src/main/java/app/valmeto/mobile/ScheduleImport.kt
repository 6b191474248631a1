package app.valmeto.mobile

import android.content.Context
import android.net.Uri
import biweekly.Biweekly
import biweekly.util.Frequency
import im.valmeto.shared.CourseCatalog
import im.valmeto.shared.CoursePalette
import im.valmeto.shared.NoteRecord
import im.valmeto.shared.NotebookRestore
import im.valmeto.shared.TodoRules
import im.valmeto.shared.WireCodec
import java.io.ByteArrayOutputStream
import java.time.Duration
import java.time.LocalDateTime
import java.util.TimeZone
import java.util.UUID

/** The palette colour a new course takes: one past the courses already there, counted by course. */
fun List<Course>.nextCourseColor(): Int = map { CourseCatalog.key(it.shared()) }.distinct().size % CoursePalette.rgb.size

/** Gives each course of [courses] (by name, teacher and place) the next palette colour after [existing]. */
private fun newColors(courses: List<Course>, existing: List<Course>): List<Course> {
    val colors = linkedMapOf<String, Int>()
    val first = existing.nextCourseColor()
    return courses.map { it.copy(color = colors.getOrPut(CourseCatalog.key(it.shared())) { (first + colors.size) % CoursePalette.rgb.size }) }
}

/** The text of a picked file, up to 2 MB, in UTF-8 or (with its byte order mark) UTF-16. */
internal fun readImportText(context: Context, uri: Uri): String {
    val bytes = context.contentResolver.openInputStream(uri)?.use { input ->
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(8 * 1024)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            require(out.size() + read <= 2 * 1024 * 1024) { "文件超过 2 MB，请分批导入" }
            out.write(buffer, 0, read)
        }
        out.toByteArray()
    } ?: error("文件无法读取")
    val utf16 = bytes.size >= 2 && (bytes[0] == 0xFE.toByte() && bytes[1] == 0xFF.toByte() || bytes[0] == 0xFF.toByte() && bytes[1] == 0xFE.toByte())
    return if (utf16) String(bytes, Charsets.UTF_16) else String(bytes, Charsets.UTF_8).removePrefix("\uFEFF")
}

/** One CSV line's cells; a quoted cell may hold commas and doubled quotes. */
private fun csvCells(line: String): List<String> {
    val cells = mutableListOf<String>()
    val cell = StringBuilder()
    var quoted = false
    var i = 0
    while (i < line.length) {
        val c = line[i]
        when {
            quoted && c == '"' && line.getOrNull(i + 1) == '"' -> { cell.append('"'); i++ }
            c == '"' -> quoted = !quoted
            c == ',' && !quoted -> { cells += cell.toString(); cell.clear() }
            else -> cell.append(c)
        }
        i++
    }
    return cells + cell.toString()
}

/**
 * CSV or TSV text, one course a row: name, day, start, end, address, room, colour (0–11), weeks,
 * teacher, reminder; the first four are required. A strict KJ1 line is read as it stands. Each
 * row that fails is listed as an error with its line number; courses without a colour get new ones.
 */
internal fun parseCourseTable(text: String, existing: List<Course>): ImportResult {
    val courses = mutableListOf<Course>()
    val uncolored = mutableSetOf<String>()
    val errors = mutableListOf<String>()
    text.lines().forEachIndexed { index, line ->
        if (line.isBlank()) return@forEachIndexed
        runCatching {
            if (line.trim().startsWith("KJ1|")) return@runCatching WireCodec.decodeCourse(line, UUID.randomUUID().toString()).native()
            val cells = (if ('\t' in line) line.split('\t') else csvCells(line)).map(String::trim)
            if (index == 0 && cells.first() == "课程") return@runCatching null
            require(cells.size >= 4 && cells.take(4).all(String::isNotBlank)) { "前四列必填" }
            fun cell(i: Int) = cells.getOrNull(i).orEmpty()
            val record = WireCodec.join(listOf("KJ1", "", cell(0), cell(4), cell(5), cell(8), cell(1), "${cell(2)}-${cell(3)}",
                cell(7).ifBlank { "1-16" }, cell(6), "", "", cell(9)))
            WireCodec.decodeCourse(record, UUID.randomUUID().toString()).native().also { if (cell(6).isBlank()) uncolored += it.id }
        }.onSuccess { course -> course?.let(courses::add) }
            .onFailure { errors += "第 ${index + 1} 行：" + (it.message?.ifBlank { null } ?: "格式无效") }
    }
    val colored = newColors(courses.filter { it.id in uncolored }, existing).associateBy { it.id }
    return ImportResult(courses.map { colored[it.id] ?: it }, errors)
}

/**
 * An iCalendar file: each event with a weekly rule becomes a course on each of its weekdays, in the
 * term weeks it falls in; each one-off event a course on its date. Times are read in the event's
 * own time zone (biweekly resolves a global TZID through biweekly.io.DefaultGlobalTimezoneIdResolver),
 * or the device's for UTC and floating times. An event that can't be taken, such as one whose time
 * zone is unknown, is listed as an error.
 */
internal fun parseCalendar(text: String, data: AppData): ImportResult {
    val calendars = Biweekly.parse(text).all()
    val errors = mutableListOf<String>()
    val courses = mutableListOf<Course>()
    for (calendar in calendars) for (event in calendar.events) {
        val name = event.summary?.value?.trim().orEmpty().ifBlank { "新课程" }
        runCatching {
            val start = requireNotNull(event.dateStart?.value) { "没有开始时间" }
            require(start.hasTime()) { "全天日程不能导入为课程" }
            val assigned = calendar.timezoneInfo.getTimezone(event.dateStart)
            event.dateStart.parameters.timezoneId?.let { require(assigned != null) { "无法识别时区 $it" } }
            val zone = assigned?.timeZone ?: TimeZone.getDefault()
            val end = event.dateEnd?.value?.time ?: (start.time + (event.duration?.value?.toMillis() ?: 0))
            val first = LocalDateTime.ofInstant(start.toInstant(), zone.toZoneId())
            val minute = first.hour * 60 + first.minute
            val course = Course(name = name, day = first.dayOfWeek.value, start = minute, end = minute + Duration.ofMillis(end - start.time).toMinutes().toInt(),
                address = event.location?.value?.trim().orEmpty(), date = first.toLocalDate())
            val rule = event.recurrenceRule?.value
            if (rule == null) return@runCatching listOf(course)
            require(rule.frequency == Frequency.WEEKLY) { "只支持每周重复的日程" }
            // Each occurrence in term weeks 1–30, by weekday.
            val weeks = sortedMapOf<Int, MutableSet<Int>>()
            val dates = event.getDateIterator(zone)
            while (dates.hasNext()) {
                val date = LocalDateTime.ofInstant(dates.next().toInstant(), zone.toZoneId()).toLocalDate()
                val week = weekNumber(date, data.settings.termStart)
                if (week > 30) break
                if (week >= 1) weeks.getOrPut(date.dayOfWeek.value) { mutableSetOf() } += week
            }
            require(weeks.isNotEmpty()) { "不在本学期的周次内" }
            weeks.map { (day, set) -> course.copy(id = UUID.randomUUID().toString(), day = day, weeks = set, date = null) }
        }.onSuccess { list -> list.forEach { c -> c.error()?.let { errors += "$name：$it" } ?: courses.add(c) } }
            .onFailure { errors += "$name：" + (it.message ?: "无法读取") }
    }
    return ImportResult(newColors(courses, data.courses), errors)
}

private fun reconcile(previous: List<Course>, incoming: List<Course>): List<Course> =
    CourseCatalog.reconcileColors(previous.map(Course::shared), incoming.map(Course::shared)).map { it.native() }

/** [old] with each item of [new] in place of the stored one of its id, then the rest of [new], one per id. */
private fun <T> upsert(old: List<T>, new: List<T>, id: (T) -> String): List<T> {
    val byId = new.associateBy(id)
    val stored = old.map(id).toSet()
    return old.map { byId[id(it)] ?: it } + byId.values.filter { id(it) !in stored }
}

/**
 * What applying the preview stores. A backup replaces the data (an AI task's snapshot keeps the
 * settings); otherwise its courses and deadlines are added, one of an id already stored (a result
 * reopened from the AI history) in place of it. Courses keep the colours they had,
 * todos and notes already here win over incoming ones of the same id.
 */
internal fun ImportPreview.merged(current: AppData): AppData {
    val incoming = backup ?: current.copy(courses = upsert(current.courses, courses, Course::id), deadlines = upsert(current.deadlines, deadlines, Deadline::id))
    return incoming.copy(
        settings = if (aiTask) current.settings else incoming.settings,
        courses = reconcile(current.courses, incoming.courses),
        todos = TodoRules.merge(current.todos, incoming.todos),
        notes = NotebookRestore.merge(current.notes.map(LessonNote::shared), incoming.notes.map(LessonNote::shared)).map(NoteRecord::native),
    )
}

private fun <T> changes(before: List<T>, after: List<T>, id: (T) -> String): Triple<List<T>, List<Pair<T, T>>, List<T>> {
    val old = before.associateBy(id)
    val new = after.associateBy(id)
    return Triple(
        after.filter { id(it) !in old },
        after.mapNotNull { item -> old[id(item)]?.takeIf { it != item }?.let { it to item } },
        before.filter { id(it) !in new },
    )
}

/** The courses and deadlines that [merged] adds, changes and removes against [current]. */
internal fun previewDelta(current: AppData, merged: AppData): SchedulePreviewDelta {
    val (added, changed, removed) = changes(current.courses, merged.courses, Course::id)
    val (addedDeadlines, changedDeadlines, removedDeadlines) = changes(current.deadlines, merged.deadlines, Deadline::id)
    return SchedulePreviewDelta(added, changed, removed, addedDeadlines, changedDeadlines, removedDeadlines)
}
