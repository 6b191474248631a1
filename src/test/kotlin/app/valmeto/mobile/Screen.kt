package app.valmeto.mobile

import android.app.Activity
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/** The Compose semantics of an activity's window: texts to read, click actions to run. */
class Screen(private val activity: Activity) {
    private fun composeRoot(v: View): ViewRootForTest? {
        if (v is ViewRootForTest) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) composeRoot(v.getChildAt(i))?.let { return it }
        return null
    }

    private fun nodes(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { nodes(it) }

    /** The activity's window, then each dialog window that is showing. */
    private fun roots() = (listOf(activity.window.decorView) + ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView })
        .mapNotNull(::composeRoot)

    fun all() = roots().flatMap { nodes(it.semanticsOwner.unmergedRootSemanticsNode) }

    private fun SemanticsNode.label() = (config.getOrNull(SemanticsProperties.Text)?.map { it.text }
        ?: config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList()).joinToString(" ")

    fun texts(): List<String> = all().map { it.label() }.filter { it.isNotEmpty() }

    /** Clicks the clickable node holding text, or whose child does. */
    fun click(text: String) {
        val node = all().first { SemanticsActions.OnClick in it.config && (it.label() == text || it.children.any { c -> c.label() == text }) }
        node.config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }

    /** The first node labelled text. */
    fun node(text: String): SemanticsNode = all().first { it.label() == text }

    /** Replaces the text of the [index]th field whose label or placeholder is text. */
    fun type(text: String, value: String, index: Int = 0) {
        val node = all().filter { SemanticsActions.SetText in it.config && nodes(it).any { c -> c.label() == text } }[index]
        node.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        settle()
    }

    /**
     * Runs the main looper frame by frame, laying each window out as its draw would: Robolectric
     * draws nothing, and a change inside a lazy list asks only for a draw.
     */
    fun settle(millis: Long = 1_000) = repeat((millis / 16).toInt().coerceAtLeast(1)) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        roots().forEach { it.measureAndLayoutForTest() }
    }

    /** PixelCopy through Robolectric's hardware renderer, which draws the runtime shaders of the glass. */
    fun screenshot(name: String): File {
        System.setProperty("robolectric.pixelCopyRenderMode", "hardware")
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        var result = -1
        PixelCopy.request(activity.window, bitmap, { result = it }, Handler(Looper.getMainLooper()))
        settle(100)
        check(result == PixelCopy.SUCCESS) { "PixelCopy: $result" }
        return File("target/$name.png").also { f -> f.parentFile!!.mkdirs(); f.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
    }
}

/** MainActivity started as a user does, the guide skipped. */
fun startApp(): Pair<MainActivity, Screen> {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val screen = Screen(activity).apply { settle() }
    if (activity.model.tutorialPending) screen.click("跳过")
    return activity to screen
}
