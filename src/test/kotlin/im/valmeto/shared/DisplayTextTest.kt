/*
 * Checks DisplayText.heading: it trims spaces, drops a hash run followed by a space, and removes *
 * and _ emphasis markers even mid-line, while #标题 without a space stays as is.
 */
package im.valmeto.shared

import org.junit.Assert.assertEquals
import org.junit.Test

class DisplayTextTest {
    @Test fun stripsHeadingMarksAndEmphasisLayers() {
        assertEquals("标题", DisplayText.heading("  ## **标题** "))
        assertEquals("粗斜", DisplayText.heading("***粗斜***"))
        assertEquals("x", DisplayText.heading("_ *x* _"))
        assertEquals("前 重点 后", DisplayText.heading("前 **重点** 后"))
        assertEquals("#标题", DisplayText.heading("#标题"))
        // never stripped to empty; at most four layers peeled
        assertEquals("**", DisplayText.heading("**"))
        assertEquals("**", DisplayText.heading("****"))
        assertEquals("*x*", DisplayText.heading("*_*_*x*_*_*"))
    }
}
