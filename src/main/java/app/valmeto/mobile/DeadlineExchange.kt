/*
 * Converts deadlines to and from text through WireCodec, one deadline per line.
 */
package app.valmeto.mobile

import im.valmeto.shared.WireCodec
import java.util.UUID

object DeadlineExchange {
    const val EMPTY = "~"

    /**
     * Lines are joined by newline; an empty list gives an empty string.
     */
    fun encode(deadlines: List<Deadline>): String = deadlines.joinToString("\n", transform = ::encodeDeadline)

    /**
     * With includeId false the id is blanked before encoding.
     */
    fun encodeDeadline(deadline: Deadline, includeId: Boolean = true): String =
        WireCodec.encodeDeadline(deadline.shared().let { if (includeId) it else it.copy(id = "") })

    /**
     * Any exception from decoding becomes a failed Result; a fresh random UUID is passed to the
     * decoder on each call.
     */
    fun parseLine(line: String): Result<Deadline> = runCatching {
        WireCodec.decodeDeadline(line, UUID.randomUUID().toString()).native()
    }
}
