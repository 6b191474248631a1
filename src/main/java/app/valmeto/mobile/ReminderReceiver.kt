package app.valmeto.mobile

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat

/** The reminder alarm: posts the reminders due at the alarm's time, then sets the next alarm. */
class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val data = CourseStore(context).load()
        AppLanguage.english = data.settings.language == "en"
        val at = intent.getLongExtra("at", 0L)
        if (data.settings.reminders) {
            ReminderScheduler.reminders(data).filter { it.at.toInstant().toEpochMilli() == at }.forEach { post(context, it) }
        }
        ReminderScheduler.reschedule(context, data)
    }

    private fun post(context: Context, reminder: ReminderScheduler.Reminder) {
        val manager = context.getSystemService(NotificationManager::class.java)!!
        ReminderChannels.create(context)
        val course = reminder.course
        val deadline = reminder.deadline
        val title = course?.name ?: deadline!!.title
        val text = if (course != null) "${timeText(course.start)}–${timeText(course.end)} · ${course.place.ifBlank { localized("未填地址") }}"
            else "${localized("截止时间")} ${localized(deadline!!.timeLabel)}"
        val key = "${course?.id ?: deadline!!.id}@${reminder.date}".hashCode()
        val open = Intent(context, MainActivity::class.java).putExtra("courseId", course?.id).putExtra("date", reminder.date.toString())
        val notification = NotificationCompat.Builder(context, ReminderChannels.REMINDERS)
            .setSmallIcon(R.drawable.ic_notification)
            .setLargeIcon(NotificationArtwork.large(context))
            .setContentTitle(title)
            .setContentText(text)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(PendingIntent.getActivity(context, key, open, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
            .build()
        manager.notify(key, notification)
    }
}
