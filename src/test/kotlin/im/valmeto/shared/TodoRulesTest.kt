package im.valmeto.shared

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class TodoRulesTest {
    private val full = TodoRecord("t1", "读|书", "第\n一章", "2024-10-01", 600, true, "n1")

    @Test fun encodeDecodeRoundTrip() {
        // Pipes and newlines in text get a backslash, the minute is written as a number, and
        // completed is written as 1.
        assertEquals("KJT1|t1|读\\|书|第\\n一章|2024-10-01|600|1|n1", TodoRules.encode(full))
        assertEquals(full, TodoRules.decode(TodoRules.encode(full)))
        val empty = TodoRecord("t2", "x", "", null, null, false, null)
        // Empty details and null fields become ~, and false becomes 0.
        assertEquals("KJT1|t2|x|~|~|~|0|~", TodoRules.encode(empty))
        assertEquals(empty, TodoRules.decode(TodoRules.encode(empty)))
    }

    @Test fun decodeErrors() {
        // Completed must be 0 or 1, all eight fields are required, and the id cannot be ~.
        bad { TodoRules.decode("KJT1|t|x|~|~|~|2|~") }
        bad { TodoRules.decode("KJT1|t|x|~|~|~|0") }
        bad { TodoRules.decode("KJT1|~|x|~|~|~|0|~") }
        // a non-numeric minute fails through checkNotNull, i.e. IllegalStateException
        assertThrows(IllegalStateException::class.java) { TodoRules.decode("KJT1|t|x|~|2024-10-01|abc|0|~") }
    }

    @Test fun validateLimits() {
        // 1439 is the last minute allowed.
        TodoRules.validate(full.copy(dueMinute = 1439))
        // A due minute without a due date is refused.
        bad { TodoRules.validate(full.copy(dueDate = null)) }
        bad { TodoRules.validate(full.copy(dueMinute = 1440)) }
        bad { TodoRules.validate(full.copy(dueDate = "2024-10-32")) }
        bad { TodoRules.validate(full.copy(title = " ")) }
        // Details are limited to 12,000 characters and the source note id to 80.
        bad { TodoRules.validate(full.copy(details = "x".repeat(12001))) }
        bad { TodoRules.validate(full.copy(sourceNoteID = "x".repeat(81))) }
    }

    @Test fun suggestionIDsHashTheTitle() {
        // FNV-1a 64 of "foobar" is 85944171f73967e8
        assertEquals(TodoRecord("note:n1:85944171f73967e8", "foobar", "", null, null, false, "n1"), TodoRules.suggestion("n1", "foobar"))
        val structured = TodoRules.suggestion("n2", TodoRules.encode(full.copy(title = "foobar")))
        assertEquals(full.copy(id = "note:n2:85944171f73967e8", title = "foobar", completed = false, sourceNoteID = "n2"), structured)
        assertEquals("note:n1:af63dc4c8601ec8c", TodoRules.suggestion("n1", "a").id)
    }

    @Test fun displayFormatsStructuredText() {
        // Shown as title, details and date with the minute as HH:MM, one per line, with escapes
        // undone.
        assertEquals("读|书\n第\n一章\n2024-10-01 10:00", TodoRules.display(TodoRules.encode(full)))
        // Blank details are left out, and so is the time when it is null.
        assertEquals("x\n2024-10-01", TodoRules.display(TodoRules.encode(full.copy(title = "x", details = " ", dueMinute = null))))
        // Text that is not a KJT1 line is returned unchanged.
        assertEquals("plain|text", TodoRules.display("plain|text"))
    }

    @Test fun mergeKeepsExistingAndFirstIncoming() {
        fun t(id: String, title: String) = TodoRecord(id, title, "", null, null, false, null)
        assertEquals(listOf(t("a", "1"), t("b", "1"), t("c", "1")), TodoRules.merge(listOf(t("a", "1"), t("b", "1")), listOf(t("b", "2"), t("c", "1"), t("c", "2"))))
    }
}
