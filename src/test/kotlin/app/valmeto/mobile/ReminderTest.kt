/*
 * Checks class reminders. Saving settings with reminders on sets one alarm a set number of minutes
 * before the class. Firing that alarm and idling the main looper posts a notification with the
 * course's name and times. Turning reminders off clears the alarm. After a boot broadcast the
 * alarm is set again from CourseStore data, while an unrelated broadcast sets nothing.
 */
package app.valmeto.mobile

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit

@RunWith(RobolectricTestRunner::class)
class ReminderTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    /**
     * JUnit builds a new instance for each test, so each one gets its own start. The class is 30
     * minutes ahead, truncated to the minute, so a reminder 10 minutes before it is still about 20
     * minutes in the future.
     */
    private val start = LocalDateTime.now().plusMinutes(30).truncatedTo(ChronoUnit.MINUTES)
    private val course = courseAt("高数", start)

    @Test
    fun remindersSetTheAlarmBeforeTheClassPostItAndAreCancelledWhenOff() {
        val model = Robolectric.buildActivity(MainActivity::class.java).setup().get().model
        model.save(model.savedData.copy(courses = listOf(course), settings = model.savedData.settings.copy(reminders = true, reminderMinutes = 10)))
        val alarm = alarms.scheduledAlarms.single()
        // The trigger time is the start minus 10 minutes, in the device's zone, as epoch
        // milliseconds.
        assertEquals(start.minusMinutes(10).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(), alarm.triggerAtTime)

        alarms.fireAlarm(alarm)
        // The alarm's work is posted to the main looper, so the looper must idle before the
        // notification is read.
        shadowOf(Looper.getMainLooper()).idle()
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("高数", posted.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("${timeText(course.start)}–${timeText(course.end)} · A 101", posted.extras.getString(Notification.EXTRA_TEXT))

        model.save(model.savedData.copy(settings = model.savedData.settings.copy(reminders = false)))
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun bootReschedulesAndAnUnrelatedActionDoesNothing() {
        CourseStore(app).save(AppData(courses = listOf(course), settings = Settings(reminders = true)))
        // Calls the receiver directly with a screen-on action, which must not set any alarm.
        SystemReceiver().onReceive(app, Intent(Intent.ACTION_SCREEN_ON))
        assertTrue(alarms.scheduledAlarms.isEmpty())
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // The boot broadcast is only delivered once the main looper idles.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, alarms.scheduledAlarms.size)
    }
}
