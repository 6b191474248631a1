package app.valmeto.mobile

import android.app.AlarmManager
import android.app.PendingIntent
import android.app.Service
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.ServiceCompat
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// The entry points of the reminder, widget and background-transfer areas.
object ReminderScheduler {
    /** A notification due at [at], for one occurrence of a course or for a deadline. */
    data class Reminder(val at: ZonedDateTime, val date: LocalDate, val course: Course? = null, val deadline: Deadline? = null)

    /**
     * Every occurrence of a course whose reminder is on, reminderMinutes before it starts, and
     * every deadline with a reminder, at its due time or 09:00 when it has none.
     */
    fun reminders(data: AppData): List<Reminder> {
        val notice = data.settings.reminderMinutes.toLong()
        return data.courses.filter { it.reminder }.flatMap { course ->
            course.dates(data.settings.termStart).map { Reminder(Occurrence(course, it).startAt().minusMinutes(notice), it, course = course) }
        } + data.deadlines.filter { it.reminder }.map {
            Reminder(it.dueDate.atStartOfDay(ZoneId.systemDefault()).plusMinutes((it.dueMinute ?: 540).toLong()), it.dueDate, deadline = it)
        }
    }

    /**
     * One alarm, at the earliest reminder still ahead; ReminderReceiver posts it and sets the
     * next. With reminders off the alarm is cancelled.
     */
    fun reschedule(context: Context, data: AppData) {
        val now = ZonedDateTime.now()
        val next = if (data.settings.reminders) reminders(data).filter { it.at > now }.minByOrNull { it.at } else null
        val at = next?.at?.toInstant()?.toEpochMilli()
        val intent = Intent(context, ReminderReceiver::class.java).putExtra("at", at ?: 0L)
        val pending = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val alarms = context.getSystemService(AlarmManager::class.java)!!
        alarms.cancel(pending)
        if (at == null) return
        // Without the exact-alarm permission the system may deliver the reminder late.
        if (Build.VERSION.SDK_INT < 31 || alarms.canScheduleExactAlarms()) alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending)
        else alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending)
    }
}

object ValmetoWidgets {
    private val providers = listOf(SmallWidget::class.java, SquareWidget::class.java, StripWidget::class.java,
        TallWidget::class.java, WeatherWidget::class.java, WideWidget::class.java)

    /** Redraws every placed widget of the six providers from the stored data. */
    fun refreshAll(context: Context) {
        val manager = AppWidgetManager.getInstance(context)
        val ids = providers.flatMap { manager.getAppWidgetIds(ComponentName(context, it)).toList() }
        if (ids.isNotEmpty()) BaseCourseWidget.update(context, manager, ids.toIntArray())
    }
}

/**
 * The foreground service that runs the owner's audio queue where a user-initiated job can't
 * (AudioTransferScheduler.start); a run that fails leaves its recording queued for recovery.
 */
class BackgroundTaskService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        ServiceCompat.startForeground(this, BackgroundWorkNotifications.PROGRESS_ID,
            BackgroundWorkNotifications.progress(this, taskCopy("录音任务队列", "Recording task queue")), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        val owner = currentBackgroundOwner(this)
        scope.launch {
            try {
                if (owner != null) BackgroundWorkCoordinator.run("audio") { BackgroundWorkRunner(this@BackgroundTaskService, owner, true).runAudioQueue() }
            } catch (_: CancellationException) {
            } catch (_: Exception) {
                AudioBackgroundRecovery.schedule(this@BackgroundTaskService, 60_000L)
            } finally {
                // The progress notification is shared with document work.
                ServiceCompat.stopForeground(this@BackgroundTaskService, ServiceCompat.STOP_FOREGROUND_DETACH)
                if (!BackgroundWorkCoordinator.active("audio") && !BackgroundWorkCoordinator.active("document")) BackgroundWorkNotifications.clearProgress(this@BackgroundTaskService)
                stopSelf()
            }
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        /** Starts the current owner's queued, unpaused uploads again. */
        fun resumeAudio(context: Context) {
            val pending = BackgroundTaskResults.pendingAudio(context) ?: return
            if (AudioRecoveryPolicy.canResume(pending.paused, pending.ownerId, currentBackgroundOwner(context)))
                AudioTransferScheduler.start(context, Intent(context, BackgroundTaskService::class.java))
        }

        /** Runs the signed-in owner's queued document imports again, one after another, in the background. */
        fun resumeDocument(context: Context) {
            val owner = currentBackgroundOwner(context) ?: return
            val scope = MainScope()
            val workspace = NotebookWorkspace(context, scope)
            val queued = workspace.store.books(owner).flatMap { workspace.store.imports(owner, it.id) }
            if (queued.isNotEmpty()) scope.launch {
                BackgroundWorkCoordinator.run("document") {
                    for (attempt in queued) {
                        workspace.runImport(owner, attempt)
                        while (workspace.busy) delay(200)
                    }
                }
            }
        }
    }
}
