package app.valmeto.mobile

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime

// The reminder and widget areas' entry points; the background-transfer area fills
// BackgroundTaskService, which until then leaves the system as it is.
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

object BackgroundTaskService {
    fun resumeAudio(context: Context) {}
    fun resumeDocument(context: Context) {}
}
