package app.valmeto.mobile

import im.valmeto.shared.WireCodec
import java.time.Instant
import java.time.LocalDate
import java.util.UUID

/**
 * A lesson recording's summary, optionally tied to one occurrence of a course.
 */
data class LessonNote(
    val id: String = UUID.randomUUID().toString(),
    val courseId: String? = null,
    val occurrenceDate: LocalDate? = null,
    val title: String = "课堂录音",
    val summary: String = "",
    val keyPoints: List<String> = emptyList(),
    val actionItems: List<String> = emptyList(),
    val transcript: String = "",
    val durationSeconds: Int = 0,
    val createdAt: Instant = Instant.now(),
    val audioPath: String? = null,
) {
    /**
     * A notebook note: its overview is kept as the summary and its outline packets as key points,
     * so it goes through the same note lines as a recording.
     */
    constructor(id: String, title: String, overview: String, outlineDraft: List<String>) :
        this(id = id, title = title, summary = overview, keyPoints = outlineDraft)

    /** The shared note check's message, or null when the note is valid. */
    fun error(): String? =
        runCatching { WireCodec.validateNote(shared()) }.exceptionOrNull()?.message
}
