/*
 * Mounts the app's theme composables in a bare ComponentActivity and checks the Material color
 * schemes they provide and what they draw. compose() sets the content and advances the main
 * looper, so effects and dialog windows have run before assertions. The color test records
 * MaterialTheme.colorScheme from each mode and skin into a map and compares it with AppPalettes
 * and withSkin. The preview test sets the global ThemeColorPreview override and clears it in
 * finally. The glass test screenshots the window and its dialog to a PNG and counts distinct
 * colors.
 */
package app.valmeto.mobile

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runners.MethodSorters
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/**
 * Native graphics mode makes View.draw write real pixels, and the fixed 360x640dp xhdpi screen
 * gives the decor view a known size for the screenshot.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
// The preview test runs last: after its global state write, later activities here showed no dialog window.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class ThemeTest {
    /**
     * Returns the controller so callers reach the activity through get(); setup() has already
     * taken the activity to resumed before the content is set.
     */
    private fun compose(content: @Composable () -> Unit): ActivityController<ComponentActivity> {
        val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        controller.get().setContent(content = content)
        // Frames pass, so effects such as showing a dialog window have run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        return controller
    }

    /**
     * Four skins; the color test expects each one to give a different primary for a given mode.
     */
    private val skins = listOf("forest", "ocean", "dusk", "sunset")

    @Test
    fun colorSchemeFollowsModeSkinAndCustomTheme() {
        // Filled during composition under "mode/skin" keys and read only after compose() returns.
        val seen = mutableMapOf<String, ColorScheme>()
        // Custom UI on, with the accent as a #RRGGBB string that is expected back as primary with
        // full alpha.
        val custom = Settings(customUI = true, customAccent = "#AA3366")
        compose {
            for (mode in listOf("light", "dark")) for (skin in skins) {
                ValmetoTheme(mode, skin) { seen["$mode/$skin"] = MaterialTheme.colorScheme }
            }
            ValmetoTheme("dark", "ocean", settings = custom) { seen["custom"] = MaterialTheme.colorScheme }
            // The same accent with customUI off must fall back to the plain dark/ocean primary.
            ValmetoTheme("dark", "ocean", settings = custom.copy(customUI = false)) { seen["customOff"] = MaterialTheme.colorScheme }
        }
        for (mode in listOf("light", "dark")) {
            // For a given mode, background comes from the base palette whatever the skin, while
            // primary comes from withSkin(base, skin).brand.
            val base = if (mode == "dark") AppPalettes.dark else AppPalettes.light
            for (skin in skins) {
                val scheme = seen.getValue("$mode/$skin")
                assertEquals(Color(base.background), scheme.background)
                assertEquals(Color(withSkin(base, skin).brand), scheme.primary)
            }
            // Every skin has its own brand color.
            assertEquals(4, skins.map { seen.getValue("$mode/$it").primary }.toSet().size)
        }
        // Light and dark must differ at least in background.
        assertNotEquals(seen.getValue("light/forest").background, seen.getValue("dark/forest").background)
        assertEquals(Color(0xFFAA3366), seen.getValue("custom").primary)
        assertEquals(seen.getValue("dark/ocean").primary, seen.getValue("customOff").primary)
        // An explicit mode wins over the boolean, which decides only for "system": dark/false is
        // dark, light/true is light, system/true is dark.
        assertTrue(AppPalettes.isDark("dark", false) && !AppPalettes.isDark("light", true) && AppPalettes.isDark("system", true))
    }

    @Test
    fun previewSettingsOverrideThePassedSettings() {
        // Written from inside the composition lambda and read after compose() returns.
        var primary = Color.Unspecified
        // The override is global and outlives the activity; the finally block resets it to null
        // even if composing throws, so no other test sees it.
        ThemeColorPreview.settings = Settings(customUI = true, customAccent = "#123456")
        try {
            compose { ValmetoTheme("light", "forest", settings = Settings()) { primary = MaterialTheme.colorScheme.primary } }
        } finally {
            ThemeColorPreview.settings = null
        }
        // The preview's #123456 wins over the default Settings() passed in.
        assertEquals(Color(0xFF123456), primary)
    }

    @Test
    fun glassPiecesDraw() {
        val activity = compose {
            ValmetoTheme("light", "ocean", glass = true) {
                Column(Modifier.fillMaxSize().background(bg).padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    GlassSurface(Modifier.size(200.dp, 60.dp)) { Text("GlassSurface") }
                    WhiteCard { Text("WhiteCard", color = ink); Text("muted", color = muted) }
                    GlassButton({}) { Text("GlassButton") }
                    DesignIcon("mic", modifier = Modifier.size(40.dp), tint = iconColor)
                }
                // The dialog opens its own window, so the decor view drawn below does not include
                // it.
                GlassAlertDialog({}, { TextButton({}) { Text("OK") } }, title = { Text("GlassAlertDialog") }, text = { Text("text") })
            }
        }.get()
        val decor = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        decor.draw(canvas)
        // The dialog has its own window, drawn over the lower part of the screenshot.
        val dialogView = ShadowDialog.getShownDialogs().last().window!!.decorView
        // Centers the dialog horizontally and puts its top three quarters of the way down the
        // leftover height; for example, a 1280px decor and a 400px dialog give an offset of 660px.
        canvas.translate((decor.width - dialogView.width) / 2f, (decor.height - dialogView.height) * 0.75f)
        dialogView.draw(canvas)
        // The PNG is written under target for viewing by eye; pass or fail depends only on the
        // color count.
        File("target").mkdirs()
        File("target/theme-glass.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val colors = HashSet<Int>()
        // Samples every fourth pixel in both directions, one sixteenth of the bitmap, collecting
        // distinct ARGB values.
        for (y in 0 until bitmap.height step 4) for (x in 0 until bitmap.width step 4) colors += bitmap.getPixel(x, y)
        // More than 20 distinct colors shows that more was drawn than a blank or flat screen.
        assertTrue("only ${colors.size} colors drawn", colors.size > 20)
    }
}
