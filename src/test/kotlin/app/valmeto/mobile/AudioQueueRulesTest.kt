/*
 * Checks AudioQueueCodec's rules for pending recordings and the sizing of AdaptiveAudioChunks,
 * without starting the app. audio fixes every PendingAudio field except the path, request id,
 * owner and paused flag.
 */
package app.valmeto.mobile

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class AudioQueueRulesTest {
    private fun audio(path: String, id: String, owner: String?, paused: Boolean = false) =
        BackgroundTaskResults.PendingAudio(path, 60, 30, null, id, null, owner, 1, paused, "zh", "")

    @Test
    fun theQueueRefusesADuplicateRequestIdAndGivesEachOwnerItsFirstUnpausedRecording() {
        val queue = listOf(audio("a", "1", "ann", paused = true), audio("b", "2", "bob"), audio("c", "3", "ann"))
        assertEquals(queue, AudioQueueCodec.decode(AudioQueueCodec.encode(queue)))
        // Encoding lets request id 2 appear twice; decoding refuses the duplicate.
        assertThrows(IllegalArgumentException::class.java) { AudioQueueCodec.decode(AudioQueueCodec.encode(queue + audio("d", "2", "ann"))) }
        assertEquals("c", AudioQueueCodec.next(queue, "ann")?.path)
        // ann's first recording is paused, so next skips to c; when the paused one is ann's only
        // recording, next still returns it.
        assertEquals("a", AudioQueueCodec.next(queue.take(1), "ann")?.path)
        assertNull(AudioQueueCodec.next(queue, null))
        // The same recording of the same owner is replaced in its place.
        assertEquals(listOf("1", "2", "9"), AudioQueueCodec.upsert(queue, audio("c", "9", "ann")).map { it.requestId })
    }

    @Test
    fun chunksDoubleAfterAFastFullChunkAndHalveWhenSlowOrInterruptedWithinTheirBounds() {
        val chunks = AdaptiveAudioChunks()
        // Before any upload the limit is 256 KiB, capped by what is asked for: 256 KiB asked, 256
        // KiB given.
        assertEquals(256 * 1024, chunks.limit(256 * 1024))
        chunks.accepted(512 * 1024, 1_000)
        assertEquals(1 shl 20, chunks.limit(64 shl 20))
        chunks.accepted(1 shl 20, 3_000)
        assertEquals(2 shl 20, chunks.limit(64 shl 20))
        chunks.accepted(2 shl 20, 25_000)
        assertEquals(1 shl 20, chunks.limit(64 shl 20))
        // Each interruption halves: 1 MiB, 512 KiB, then 256 KiB twice, the floor.
        repeat(4) { chunks.interrupted() }
        assertEquals(256 * 1024, chunks.limit(64 shl 20))
        // Fast full chunks double from 256 KiB to 4 MiB in four steps; the fifth and sixth leave
        // it at the 4 MiB cap.
        repeat(6) { chunks.accepted(4 shl 20, 100) }
        assertEquals(4 shl 20, chunks.limit(64 shl 20))
    }
}
