/*
 * Posts a high-priority test notification and returns a NotificationReport saying whether the
 * system accepted it and, if not, which settings page to open. The runtime permission, the
 * app-wide switch and the reminder channel are checked in that order, and the channel is created
 * if missing. A hint is then chosen from the channel importance, the interruption filter and the
 * channel sound.
 */
package app.valmeto.mobile

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

/**
 * settingsTarget is ReminderChannels.APP or the reminder channel id on failure, and null on
 * success.
 */
data class NotificationReport(
    val sent: Boolean,
    val title: String,
    val message: String,
    val settingsTarget: String? = null
)

/** The reminder channel: high importance, so that reminders may show as banners. */
internal object ReminderChannels {
    const val REMINDERS = "valmeto_reminders"
    /** The settings target of the app's own notification page. */
    const val APP = "app"

    fun create(context: Context) {
        val channel = NotificationChannel(REMINDERS, localized("课前弹窗提醒"), NotificationManager.IMPORTANCE_HIGH)
            .apply { description = localized("用户启用的课前横幅、声音和振动提醒") }
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
    }
}

/** Posts a test notification on the reminder channel, after checking the permission and the channel. */
internal fun sendTestNotification(context: Context): NotificationReport {
    val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    val retry = "请在系统通知设置中允许课间发送通知后重新测试。"
    // POST_NOTIFICATIONS is a runtime permission only from API 33, so older releases skip straight
    // to the app-wide switch.
    if (Build.VERSION.SDK_INT >= 33 &&
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
    ) return NotificationReport(false, "需要通知权限", retry, ReminderChannels.APP)
    if (!manager.areNotificationsEnabled()) return NotificationReport(false, "系统通知已关闭", retry, ReminderChannels.APP)
    val id = ReminderChannels.REMINDERS
    // Any other state keeps the existing channel as it is.
    when (channelState(manager, id)) {
        NotificationChannelState.NOT_CREATED -> ReminderChannels.create(context)
        NotificationChannelState.BLOCKED -> return NotificationReport(false, "课前提醒渠道已关闭", retry, id)
        else -> {}
    }
    val channel = manager.getNotificationChannel(id)
    // The first matching case wins, so a low-importance channel hides the Do Not Disturb and sound
    // hints.
    val message = when {
        channel.importance < NotificationManager.IMPORTANCE_HIGH -> "当前是普通/静默渠道，不能弹出横幅。可点“启用弹窗提醒”或在系统渠道设置中提高重要性。"
        // Filters above INTERRUPTION_FILTER_ALL (priority only, alarms, none) mean Do Not Disturb
        // is on.
        manager.currentInterruptionFilter > NotificationManager.INTERRUPTION_FILTER_ALL -> "当前开启勿扰，系统可能抑制弹窗与声音。"
        channel.sound == null -> "已设为高优先级，但渠道无提示音；部分手机还需开启声音和悬浮通知。"
        else -> "已使用高优先级渠道；请同时允许系统“悬浮通知 / 横幅”。"
    }
    val notification = NotificationCompat.Builder(context, id)
        .setSmallIcon(R.drawable.ic_notification)
        .setLargeIcon(NotificationArtwork.large(context))
        .setContentTitle(localized("课间测试通知"))
        .setContentText(localized(message))
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setAutoCancel(true)
        .build()
    // Using the channel id's hash as the notification id makes each test replace the last. A
    // thrown exception becomes a failed report carrying its message, or the retry text if it has
    // none.
    return runCatching { manager.notify(id.hashCode(), notification) }.fold(
        { NotificationReport(true, "测试通知已提交系统", message) },
        { NotificationReport(false, if (it is SecurityException) "通知权限被系统拒绝" else "通知未能发送", it.message ?: retry, ReminderChannels.APP) },
    )
}
