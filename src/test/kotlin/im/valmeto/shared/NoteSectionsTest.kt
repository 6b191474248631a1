/*
 * Checks how NoteSections splits note text: questions start after the last marker in either
 * language, and an earlier marker stays inside the summary.
 */
package im.valmeto.shared

import org.junit.Assert.assertEquals
import org.junit.Test

class NoteSectionsTest {
    @Test fun splitsAtLastMarkerOfEitherLanguage() {
        val text = "总结\n\n待确认：\n旧\n\nNeeds review:\nQ1"
        assertEquals("总结\n\n待确认：\n旧", NoteSections.summary(text))
        assertEquals("Q1", NoteSections.questions(text))
        assertEquals("总结", NoteSections.summary(note().summary))
        assertEquals("问题", NoteSections.questions(note().summary))
    }

    @Test fun withoutMarkerEverythingIsSummary() {
        assertEquals("总结\n待确认：\n", NoteSections.summary("总结\n待确认：\n"))
        assertEquals("", NoteSections.questions("总结\n待确认：\n"))
    }
}
