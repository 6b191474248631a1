/*
 * Checks that resources are looked up by id: the app name changes with the locale qualifier, and
 * the calendar icon loads as a bitmap with a width.
 */
package app.valmeto.mobile

import android.graphics.drawable.BitmapDrawable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    @Test fun resourceApkResolvesStringsAndDrawablesByID() {
        val app = RuntimeEnvironment.getApplication()
        // setQualifiers changes the configuration, so each getString call after it reads the
        // strings for that locale.
        RuntimeEnvironment.setQualifiers("en")
        assertEquals("Valmeto", app.getString(R.string.app_name))
        RuntimeEnvironment.setQualifiers("zh")
        assertEquals("课间", app.getString(R.string.app_name))
        val icon = app.getDrawable(R.drawable.ic_calendar)
        assertTrue(icon is BitmapDrawable && icon.intrinsicWidth > 0)
    }
}
