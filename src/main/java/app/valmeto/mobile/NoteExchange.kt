/*
 * Converts lesson notes to and from single-line strings through the shared wire codec.
 */
package app.valmeto.mobile

import im.valmeto.shared.WireCodec
import java.util.UUID

object NoteExchange {
    const val EMPTY = "~"

    fun encodeNote(note: LessonNote, includeLocalAudio: Boolean = true): String =
        WireCodec.encodeNote(note.shared(), includeLocalAudio)

    /**
     * Any exception thrown while decoding becomes a failed Result, and each call passes a fresh
     * random UUID to the decoder.
     */
    fun parseLine(line: String): Result<LessonNote> = runCatching {
        WireCodec.decodeNote(line, UUID.randomUUID().toString(), true).native()
    }
}
