package app.valmeto.mobile

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.util.UUID

/**
 * Each recording's audio file and the latest stage of its upload and processing, kept by the
 * file's path.
 */
object RecordingLibrary {
    /** exists: the audio is on this device; state and message: the latest stage, "" before any. */
    data class FileState(val exists: Boolean, val state: String = "", val message: String = "")

    // Bumped by every change, so the rows that read a state recompose when it changes.
    private var revision by mutableIntStateOf(0)

    private fun prefs(context: Context) = context.getSharedPreferences("valmeto_recording_library", Context.MODE_PRIVATE)

    fun setState(context: Context, path: String, state: String, message: String) {
        prefs(context).edit().putString("state:$path", state).putString("message:$path", message).commit()
        revision++
    }

    fun fileState(context: Context, path: String?): FileState {
        revision // read, so a composition that shows the state follows its changes
        val prefs = prefs(context)
        return FileState(path != null && File(path).isFile, prefs.getString("state:$path", "")!!, prefs.getString("message:$path", "")!!)
    }

    /** The mind map's request id for this note and owner: made once, then the same on every call. */
    fun mapRequestId(context: Context, note: LessonNote, owner: String): String {
        val prefs = prefs(context)
        val key = "map:$owner:${note.id}"
        return prefs.getString(key, null) ?: UUID.randomUUID().toString().also { prefs.edit().putString(key, it).commit() }
    }
}

fun recordingFileState(context: Context, note: LessonNote): RecordingLibrary.FileState =
    RecordingLibrary.fileState(context, note.audioPath)

/** Minutes and seconds: 65 gives 01:05. */
fun recordingTimer(seconds: Int): String = "%02d:%02d".format(seconds / 60, seconds % 60)
