/*
 * Converts courses, deadlines and lesson notes to the shared record types and back, writing dates
 * and instants as ISO text and sets as lists.
 */
package app.valmeto.mobile

import im.valmeto.shared.CourseRecord
import im.valmeto.shared.DeadlineRecord
import im.valmeto.shared.NoteRecord
import java.time.Instant
import java.time.LocalDate

/**
 * Weeks are sorted so the list has a stable order, and each excluded date becomes its ISO string.
 */
fun Course.shared() = CourseRecord(id, name, address, room, teacher, day, start, end, weeks.sorted(), color, date?.toString(), excluded.map { it.toString() }, reminder)
/**
 * Arguments are positional and follow the constructor's order, not the record's. Parsing throws on
 * malformed date text.
 */
fun CourseRecord.native() = Course(id, name, day, start, end, color, address, room, teacher, weeks.toSet(), reminder, date?.let(LocalDate::parse), excluded.map(LocalDate::parse).toSet())
fun Deadline.shared() = DeadlineRecord(id, title, dueDate.toString(), dueMinute, courseId, details, color, reminder)
fun DeadlineRecord.native() = Deadline(id, title, LocalDate.parse(dueDate), dueMinute, details, courseId, color, reminder)
fun LessonNote.shared() = NoteRecord(id, courseId, occurrenceDate?.toString(), title, summary, keyPoints, actionItems, transcript, durationSeconds, createdAt.toString(), audioPath)
fun NoteRecord.native() = LessonNote(id, courseId, occurrenceDate?.let(LocalDate::parse), title, summary, keyPoints, actionItems, transcript, durationSeconds, Instant.parse(createdAt), audioPath)
