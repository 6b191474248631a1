package app.valmeto.mobile

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.core.app.NotificationCompat
import im.valmeto.shared.ServiceContract
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.job
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** The audio queue, and the finished transcripts that wait for the app to put them into their notes. */
object BackgroundTaskResults {
    /** One recording queued for upload, as AudioQueueCodec stores it. */
    data class PendingAudio(
        val path: String, val duration: Int, val estimate: Int, val jobId: String?, val requestId: String, val sha256: String?,
        val ownerId: String?, val sizeBytes: Long, val paused: Boolean, val summaryLanguage: String, val summaryRequirements: String,
    )

    /** A recording's finished transcript and summary, kept until the view model applies it to the note. */
    data class AudioResult(val path: String, val transcript: String, val summary: String, val keyPoints: List<String>)

    /** Bumped with each finished result, so a screen on show applies it at once. */
    var finished by mutableIntStateOf(0)
        private set

    private fun prefs(context: Context) = context.getSharedPreferences("valmeto_background_tasks", Context.MODE_PRIVATE)

    fun allPendingAudio(context: Context): List<PendingAudio> = AudioQueueCodec.decode(prefs(context).getString("audio", "[]")!!)

    /** The current owner's next recording: the first unpaused one, else the first paused one. */
    fun pendingAudio(context: Context): PendingAudio? = AudioQueueCodec.next(allPendingAudio(context), currentBackgroundOwner(context))

    fun savePendingAudio(context: Context, value: PendingAudio) {
        check(prefs(context).edit().putString("audio", AudioQueueCodec.encode(AudioQueueCodec.upsert(allPendingAudio(context), value))).commit())
    }

    /** Saves value as waiting for its upload, which its recording's row shows. */
    fun queueAudio(context: Context, value: PendingAudio) {
        savePendingAudio(context, value)
        RecordingLibrary.setState(context, value.path, "queued", taskCopy("等待上传…", "Waiting to upload…"))
    }

    fun audioResults(context: Context): List<AudioResult> = JSONArray(prefs(context).getString("results", "[]")).let { array ->
        List(array.length()) { array.getJSONObject(it).run {
            AudioResult(getString("path"), getString("transcript"), getString("summary"), getJSONArray("keyPoints").let { k -> List(k.length(), k::getString) })
        } }
    }

    private fun results(values: List<AudioResult>) = JSONArray(values.map {
        JSONObject().put("path", it.path).put("transcript", it.transcript).put("summary", it.summary).put("keyPoints", JSONArray(it.keyPoints))
    }).toString()

    /** Takes value off the queue, keeping its result (none when it failed) for its note. */
    fun finishAudio(context: Context, value: PendingAudio, result: AudioResult?) {
        check(prefs(context).edit().putString("audio", AudioQueueCodec.encode(allPendingAudio(context).filter { it.requestId != value.requestId }))
            .putString("results", results(audioResults(context) + listOfNotNull(result))).commit())
        if (result != null) finished++
    }

    fun clearAudioResults(context: Context, applied: List<AudioResult>) {
        check(prefs(context).edit().putString("results", results(audioResults(context) - applied.toSet())).commit())
    }
}

fun sha256(file: File): String = MessageDigest.getInstance("SHA-256").run {
    file.inputStream().use { input -> val buffer = ByteArray(1 shl 16); generateSequence { input.read(buffer).takeIf { it >= 0 } }.forEach { update(buffer, 0, it) } }
    digest().joinToString("") { "%02x".format(it) }
}

/**
 * Queues note's recording for upload under the signed-in account, unless it is longer than the
 * account's remaining audio seconds: then nothing is queued and the answer is false.
 */
suspend fun queueRecordingUpload(context: Context, note: LessonNote): Boolean {
    val client = CloudAccountClient(context)
    val remaining = client.refreshProfile().audioSecondsRemaining
    if (remaining != null && note.durationSeconds > remaining) return false
    val path = note.audioPath!!
    BackgroundTaskResults.queueAudio(context, BackgroundTaskResults.PendingAudio(
        path, note.durationSeconds, estimatedAudioProcessingSeconds(note.durationSeconds), null, UUID.randomUUID().toString(),
        withContext(Dispatchers.IO) { sha256(File(path)) }, client.currentSession?.userId, File(path).length(), false,
        if (AppLanguage.english) "en" else "zh", "",
    ))
    return true
}

/** The process's running work: the request id of the recording being uploaded, or null. */
internal object BackgroundTaskRuntime {
    @Volatile var audioRequestId: String? = null
}

/** One run at a time of each kind of background work ("audio", "document"), which can be cancelled. */
internal object BackgroundWorkCoordinator {
    private val running = mutableMapOf<String, Job>()

    /** Runs block as the kind's one run; while another runs, block is left out, since that run picks up the queue. */
    suspend fun run(kind: String, block: suspend () -> Unit) = coroutineScope {
        val job = coroutineContext.job
        synchronized(running) { if (running[kind]?.isActive == true) return@coroutineScope; running[kind] = job }
        try { block() } finally { synchronized(running) { running.remove(kind, job) } }
    }

    fun active(kind: String): Boolean = synchronized(running) { running[kind]?.isActive == true }

    fun cancel(kind: String) { synchronized(running) { running[kind] }?.cancel() }
}

/** The ongoing notification of background work, shared by the audio and document work. */
internal object BackgroundWorkNotifications {
    const val PROGRESS_ID = 8611

    fun progress(context: Context, text: String, percent: Int? = null): Notification {
        context.getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
            NotificationChannel("valmeto_background_tasks", taskCopy("后台处理", "Background processing"), NotificationManager.IMPORTANCE_DEFAULT)
                .apply { description = taskCopy("文件转换、AI 转写与总结的进度", "File conversion, transcription and summary progress") }
        )
        val open = Intent(context, MainActivity::class.java).putExtra(MainActivity.EXTRA_OPEN_RECORDING, true)
        return NotificationCompat.Builder(context, "valmeto_background_tasks")
            .setSmallIcon(R.drawable.ic_notification).setLargeIcon(NotificationArtwork.large(context))
            .setContentTitle(taskCopy("课间正在后台处理", "Valmeto is working in the background")).setContentText(text)
            .setProgress(100, percent ?: 0, percent == null).setOngoing(true).setOnlyAlertOnce(true)
            .setContentIntent(PendingIntent.getActivity(context, 8621, open, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
            .build()
    }

    fun show(context: Context, text: String, percent: Int? = null) =
        context.getSystemService(NotificationManager::class.java)!!.notify(PROGRESS_ID, progress(context, text, percent))

    fun clearProgress(context: Context) = context.getSystemService(NotificationManager::class.java)!!.cancel(PROGRESS_ID)
}

/** The retry alarm of the audio queue: when it goes off, the owner's queued uploads resume. */
class AudioBackgroundRecovery : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) = BackgroundTaskService.resumeAudio(context)

    companion object {
        /** Sets the alarm delayMillis from now, in place of the one set before. */
        fun schedule(context: Context, delayMillis: Long) {
            val pending = PendingIntent.getBroadcast(context, 8622, Intent(context, AudioBackgroundRecovery::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            context.getSystemService(AlarmManager::class.java)!!.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delayMillis, pending)
        }
    }
}

/**
 * Works through owner's audio queue: each recording is begun, sent in chunks from the offset that
 * the service acknowledged, completed, and its status polled until the transcript and summary
 * arrive; each stage shows on the recording's row. A dropped connection is retried while a
 * user-initiated run is in its active window; after that the recording stays queued for recovery.
 */
internal class BackgroundWorkRunner(private val context: Context, private val owner: String, private val userInitiated: Boolean) {
    suspend fun runAudioQueue() {
        while (true) {
            val pending = AudioQueueCodec.next(BackgroundTaskResults.allPendingAudio(context), owner)?.takeIf { !it.paused } ?: return
            BackgroundTaskRuntime.audioRequestId = pending.requestId
            try {
                process(pending)
            } catch (_: AudioTransferPausedException) {
                // Paused: its progress stays with the service, and the next recording goes on.
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (e !is AudioJobFailedException && !(e is CloudApiException && ServiceContract.failureIsTerminal(e.code))) {
                    stage(pending.path, AudioWorkStage.RECONNECTING, taskCopy("连接中断，稍后自动继续", "Connection lost; it will continue later"))
                    throw e
                }
                BackgroundTaskResults.finishAudio(context, pending, null)
                stage(pending.path, AudioWorkStage.FAILED, taskCopy("转写总结未完成：", "Transcription did not finish: ") + e.message)
            } finally {
                BackgroundTaskRuntime.audioRequestId = null
            }
        }
    }

    private suspend fun process(pending: BackgroundTaskResults.PendingAudio) {
        val id = pending.requestId
        val file = File(pending.path)
        if (file.length() != pending.sizeBytes) throw AudioJobFailedException(taskCopy("原录音已删除或改变", "The recording was deleted or changed"))
        val api = CloudAccountClient(context).audioUploads(owner, pending.summaryLanguage, pending.summaryRequirements)
        val chunks = AdaptiveAudioChunks()
        val rate = AudioUploadRate()
        stage(pending.path, AudioWorkStage.PREPARING, taskCopy("正在准备上传…", "Preparing the upload…"))
        val sha = pending.sha256 ?: withContext(Dispatchers.IO) { sha256(file) }
        // Each try begins again, which answers the offset that the service has acknowledged.
        retrying(pending, chunks::interrupted) {
            val begun = api.begin(id, pending.duration, pending.sizeBytes, sha)
            stored(pending)?.let { BackgroundTaskResults.savePendingAudio(context, it.copy(jobId = begun.optString("jobId"), sha256 = sha)) }
            var offset = begun.getLong("offset")
            RandomAccessFile(file, "r").use { input ->
                while (offset < pending.sizeBytes) {
                    val size = minOf(chunks.limit(begun.optInt("chunkLimit", 4 shl 20)).toLong(), pending.sizeBytes - offset).toInt()
                    val bytes = withContext(Dispatchers.IO) { ByteArray(size).also { input.seek(offset); input.readFully(it) } }
                    val sent = SystemClock.elapsedRealtime()
                    offset = api.put(id, offset, bytes).getLong("offset")
                    chunks.accepted(size, SystemClock.elapsedRealtime() - sent)
                    rate.update(offset, SystemClock.elapsedRealtime())
                    val percent = (offset * 100 / pending.sizeBytes).toInt()
                    val left = rate.remainingSeconds(pending.sizeBytes, offset)?.let { " · " + friendlyDuration(it.toInt()) }.orEmpty()
                    stage(pending.path, AudioWorkStage.UPLOADING, taskCopy("正在上传", "Uploading") + " $percent%$left", percent)
                }
            }
            api.complete(id)
        }
        stage(pending.path, AudioWorkStage.QUEUED, taskCopy("录音已上传，正在后台转写总结", "Recording uploaded; transcribing and summarizing in the background") +
            " · " + friendlyDuration(pending.estimate))
        var attempt = 0
        var status = retrying(pending) { api.status(id) }
        while (status.optString("state") != "completed") {
            if (status.optString("state") == "failed") throw AudioJobFailedException(status.optString("message"))
            delay(AudioRecoveryPolicy.retryDelayMillis(++attempt))
            status = retrying(pending) { api.status(id) }
        }
        val points = status.getJSONArray("keyPoints")
        BackgroundTaskResults.finishAudio(context, pending, BackgroundTaskResults.AudioResult(pending.path, status.getString("transcript"),
            status.getString("summary"), List(points.length(), points::getString)))
        stage(pending.path, AudioWorkStage.COMPLETED, taskCopy("已完成转写", "Transcription complete"))
    }

    private fun stored(pending: BackgroundTaskResults.PendingAudio) =
        BackgroundTaskResults.allPendingAudio(context).firstOrNull { it.requestId == pending.requestId }

    /**
     * Runs block again after a dropped connection or a passing refusal, with the policy's growing
     * delays, while a user-initiated run is in its active window. A pause ends it with
     * AudioTransferPausedException.
     */
    private suspend fun <T> retrying(pending: BackgroundTaskResults.PendingAudio, interrupted: () -> Unit = {}, block: suspend () -> T): T {
        val since = SystemClock.elapsedRealtime()
        var attempt = 0
        while (true) {
            try {
                return block()
            } catch (e: Exception) {
                if (stored(pending)?.paused != false) throw AudioTransferPausedException(e)
                if (e is CancellationException || e !is IOException && !(e is CloudApiException && !ServiceContract.failureIsTerminal(e.code))) throw e
                interrupted()
                if (!userInitiated || SystemClock.elapsedRealtime() - since > AudioRecoveryPolicy.ACTIVE_RETRY_WINDOW_MS) throw e
                stage(pending.path, AudioWorkStage.RECONNECTING, taskCopy("连接中断，正在重连…", "Connection lost; reconnecting…"))
                delay(AudioRecoveryPolicy.retryDelayMillis(++attempt))
            }
        }
    }

    private fun stage(path: String, stage: AudioWorkStage, message: String, percent: Int? = null) {
        RecordingLibrary.setState(context, path, stage.name.lowercase(), message)
        BackgroundWorkNotifications.show(context, message, percent)
    }
}
