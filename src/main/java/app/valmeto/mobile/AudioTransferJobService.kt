/*
 * Builds an ongoing notification whose tap opens MainActivity with the recording extra, attaches
 * it to the job, then launches the audio queue in a coroutine and tells the scheduler when it
 * ends. The parameters field marks the invocation that is still live: finishWork calls jobFinished
 * only when it matches, and onStopJob and onDestroy clear it first. After a stop, the coroutine's
 * cleanup therefore skips jobFinished, and the return value of onStopJob alone decides
 * rescheduling.
 */
package app.valmeto.mobile

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Runs the audio upload queue as a user-initiated job on Android 14 and newer.
 */
class AudioTransferJobService : JobService() {
    companion object {
        private const val NOTIFICATION_ID = 8610
    }
    /**
     * SupervisorJob keeps a failed child from cancelling the scope, and Main.immediate keeps the
     * queue on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var work: Job? = null
    private var parameters: JobParameters? = null

    override fun onStartJob(params: JobParameters): Boolean {
        // Returning false reports that no work is running, so nothing needs finishing on older
        // releases or without an owner.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return false
        val owner = currentBackgroundOwner(this) ?: return false
        val notificationManager = getSystemService(NotificationManager::class.java)!!
        notificationManager.createNotificationChannel(
            NotificationChannel("valmeto_background_tasks", taskCopy("后台处理", "Background processing"), NotificationManager.IMPORTANCE_DEFAULT)
        )
        val openIntent = Intent(this, MainActivity::class.java)
            .putExtra(MainActivity.EXTRA_OPEN_RECORDING, true)
        val openPending = PendingIntent.getActivity(
            this,
            8621,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(this, "valmeto_background_tasks")
            .setSmallIcon(R.drawable.ic_notification).setContentTitle(taskCopy("录音任务队列", "Recording task queue"))
            .setContentText(taskCopy("上传期间请勿退出应用或清理后台", "Do not force-close or clear the app while uploading"))
            .setOngoing(true).setOnlyAlertOnce(true).setContentIntent(openPending).build()
        // With the DETACH policy, the notification is not removed when the job finishes.
        setNotification(params, NOTIFICATION_ID, notification, JOB_END_NOTIFICATION_POLICY_DETACH)
        parameters = params
        // Runs on the main thread, like the job callbacks.
        work = scope.launch {
            try {
                BackgroundWorkCoordinator.run("audio") {
                    BackgroundWorkRunner(this@AudioTransferJobService, owner, true).runAudioQueue()
                }
            } catch (_: CancellationException) {
                // Stopped; finishing the job below is enough.
            } catch (_: Exception) {
                // Failed runs are picked up again by the recovery schedule.
                AudioBackgroundRecovery.schedule(this@AudioTransferJobService, 60_000L)
            } finally {
                // Runs on success, cancellation and failure alike, so every launch ends through
                // finishWork.
                finishWork(params)
            }
        }
        // True means the work goes on asynchronously, and finishWork must later call jobFinished.
        return true
    }

    private fun finishWork(params: JobParameters) {
        // Progress is cleared only when neither audio nor document work is active.
        if (!BackgroundWorkCoordinator.active("audio") &&
            !BackgroundWorkCoordinator.active("document")
        ) {
            BackgroundWorkNotifications.clearProgress(this)
        }
        // A stopped or replaced invocation still gets the progress check above but must not call
        // jobFinished.
        if (parameters != params) return
        parameters = null
        // Reschedule only while an unpaused pending recording remains.
        val snapshot = BackgroundTaskResults.pendingAudio(this)
        jobFinished(params, snapshot != null && !snapshot.paused)
    }

    override fun onStopJob(params: JobParameters): Boolean {
        // Cleared before cancelling so the coroutine's finally sees a mismatch and leaves the
        // outcome to this return value.
        parameters = null
        work?.cancel()
        val snapshot = BackgroundTaskResults.pendingAudio(this)
        // Reschedule only while an unpaused pending recording remains.
        return snapshot != null && !snapshot.paused
    }

    override fun onDestroy() {
        parameters = null
        scope.cancel()
        super.onDestroy()
    }
}
