/*
 * Checks NotebookRestore.merge: local notes keep their order and content, and incoming notes are
 * added only for new ids, the first of any duplicates winning.
 */
package im.valmeto.shared

import org.junit.Assert.assertEquals
import org.junit.Test

class NotebookRestoreTest {
    @Test fun localWinsAndFirstIncomingFillsGaps() {
        val local = listOf(note("n1", "本地"), note("n2"))
        val incoming = listOf(note("n1", "远端"), note("n3", "甲"), note("n3", "乙"))
        assertEquals(listOf("n1" to "本地", "n2" to "标题", "n3" to "甲"), NotebookRestore.merge(local, incoming).map { it.id to it.title })
    }
}
