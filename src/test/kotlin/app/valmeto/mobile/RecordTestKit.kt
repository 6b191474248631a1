package app.valmeto.mobile

import android.media.MediaMetadataRetriever
import android.os.SystemClock
import android.view.MotionEvent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** The duration of a test WAV file (8-bit mono PCM after a 44-byte header), read from its header. */
@Implements(MediaMetadataRetriever::class)
class WavDurationRetriever {
    private var path = ""
    @Implementation fun setDataSource(path: String) { this.path = path }
    @Implementation fun extractMetadata(key: Int): String? = File(path).readBytes().let { bytes ->
        ((bytes.size - 44) * 1000L / ByteBuffer.wrap(bytes, 28, 4).order(ByteOrder.LITTLE_ENDIAN).int).toString()
    }
}

fun wav(seconds: Int): ByteArray = ByteBuffer.allocate(44 + seconds * 8000).order(ByteOrder.LITTLE_ENDIAN).apply {
    put("RIFF".toByteArray()).putInt(36 + seconds * 8000).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
    putInt(8000).putInt(8000).putShort(1).putShort(8).put("data".toByteArray()).putInt(seconds * 8000)
}.array()

/** MainActivity started as a user does: the guide skipped, then the dock's "录音". */
fun startOnRecord(): Pair<MainActivity, Screen> = startApp().also { it.second.click("录音") }

/** Lets [ms] pass frame by frame, laying the window out after each, as drawing would. */
fun MainActivity.frames(ms: Long) = Screen(this).settle(ms)

/** The center of the [index]th node on screen whose text ends with [text]. */
fun MainActivity.centerOf(screen: Screen, text: String, index: Int = 0): Offset = frames(16).let {
    screen.all().filter { it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text.endsWith(text) } == true }[index].boundsInWindow.center
}

/** A finger put down at [from], held [hold] ms, moved to [to] in steps, held again, and lifted. */
fun MainActivity.touch(from: Offset, to: Offset, hold: Long = 0) {
    val down = SystemClock.uptimeMillis()
    fun send(action: Int, at: Offset) = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, at.x, at.y, 0).let { window.decorView.dispatchTouchEvent(it); it.recycle() }
    send(MotionEvent.ACTION_DOWN, from)
    frames(16)
    Thread.sleep(hold) // the long-press timeout runs on a real clock
    frames(hold)
    for (step in 1..10) { send(MotionEvent.ACTION_MOVE, from + (to - from) * (step / 10f)); frames(16) }
    frames(hold)
    send(MotionEvent.ACTION_UP, to)
    frames(1_000)
}
