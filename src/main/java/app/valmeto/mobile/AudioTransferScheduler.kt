/*
 * Decides how the audio queue starts and applies user pauses. start always schedules a recovery
 * run a minute out, then returns if audio work is already active. On Android 14 and newer it tries
 * a user-initiated job that needs internet, sized by the current owner's unpaused pending files.
 * Any exception or non-success result falls back to starting the given intent as a foreground
 * service.
 */
package app.valmeto.mobile

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import androidx.core.content.ContextCompat
import java.io.File

/**
 * Starts audio transfer as a user-initiated job on Android 14 and newer, and as a foreground
 * service otherwise or when the job could not be scheduled.
 */
internal object AudioTransferScheduler {
    private const val JOB_ID = 8620
    fun start(context: Context, intent: Intent) {
        AudioBackgroundRecovery.schedule(context, 60_000L)
        // Skips starting a second runner while audio work is active.
        if (BackgroundWorkCoordinator.active("audio")) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // Upload estimate, e.g. pending files of 3 MB and 5 MB give 8 MB; coerceAtLeast(1)
            // keeps it at 1 byte when nothing matches.
            val bytes = BackgroundTaskResults.allPendingAudio(context)
                .asSequence()
                .filter { it.ownerId == currentBackgroundOwner(context) && !it.paused }
                .sumOf { File(it.path).length() }
            // runCatching turns a throw into null, which never equals RESULT_SUCCESS, so it leads
            // to the fallback.
            val scheduled = runCatching {
                val job = JobInfo.Builder(JOB_ID, ComponentName(context, AudioTransferJobService::class.java))
                    .setUserInitiated(true)
                    .setRequiredNetwork(NetworkRequest.Builder()
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .build())
                    .setMinimumNetworkChunkBytes(256L * 1024L)
                    .setEstimatedNetworkBytes(1024L * 1024L, bytes.coerceAtLeast(1))
                    .setBackoffCriteria(30_000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                    .build()
                context.getSystemService(JobScheduler::class.java)!!.schedule(job)
            }.getOrNull()
            if (scheduled == JobScheduler.RESULT_SUCCESS) return
        }
        ContextCompat.startForegroundService(context, intent)
    }

    /**
     * Marks the owner's pending recording as paused and stops the audio queue if that recording
     * is the one being uploaded.
     */
    fun pause(context: Context, requestId: String) {
        val pending = BackgroundTaskResults.allPendingAudio(context)
            .firstOrNull { it.requestId == requestId && it.ownerId == currentBackgroundOwner(context) }
            ?: return
        val active = BackgroundTaskRuntime.audioRequestId == requestId
        BackgroundTaskResults.savePendingAudio(context, pending.copy(paused = true))
        RecordingLibrary.setState(
            context,
            pending.path,
            "paused",
            taskCopy("已暂停，原录音和上传进度已保留", "Paused. Original recording and progress are kept.")
        )
        if (active) BackgroundWorkCoordinator.cancel("audio")
        // A short delay lets recovery pick up the queue again soon after the paused upload is
        // cancelled.
        AudioBackgroundRecovery.schedule(context, 1_000L)
    }
}
