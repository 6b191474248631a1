/*
 * Rebuilds reminder alarms and refreshes widgets after boot, an app update, clock or time-zone
 * changes, or an exact-alarm permission change.
 */
package app.valmeto.mobile

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class SystemReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val schedulerEvent = intent.action in setOf(
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED,
            Intent.ACTION_TIME_CHANGED,
            Intent.ACTION_TIMEZONE_CHANGED,
            "android.app.action.SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED",
        )
        if (!schedulerEvent) return
        // Any exception from loading, rescheduling or refreshing is discarded, so a failure here
        // does not crash the receiver.
        runCatching {
            ReminderScheduler.reschedule(context, CourseStore(context).load())
            ValmetoWidgets.refreshAll(context)
        }
    }
}
