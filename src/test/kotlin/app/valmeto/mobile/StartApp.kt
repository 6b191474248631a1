package app.valmeto.mobile

import android.content.Intent
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command: launches MainActivity as its host does, prints the texts on screen
 * and saves a screenshot. -DcourseId, -Ddate, -DopenRecording, -DopenAiBackground, -DaiWorkOwner
 * and -DaiWorkNoteId pass the intent extras.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        listOf("courseId", "date", "aiWorkOwner", "aiWorkNoteId").forEach { k -> System.getProperty(k)?.let { intent.putExtra(k, it) } }
        System.getProperty("openRecording")?.let { intent.putExtra(MainActivity.EXTRA_OPEN_RECORDING, it.toBoolean()) }
        System.getProperty("openAiBackground")?.let { intent.putExtra("openAiBackground", it.toBoolean()) }
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val screen = Screen(activity)
        screen.settle()
        screen.texts().forEach(::println)
        println("screenshot: " + screen.screenshot("start").absolutePath)
    }
}
