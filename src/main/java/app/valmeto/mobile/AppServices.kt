package app.valmeto.mobile

import android.content.Context

// The reminder, widget and background-transfer areas fill these; until then the app start calls
// them as MainActivity does and they leave the system as it is.
object ReminderScheduler {
    fun reschedule(context: Context, data: AppData) {}
}

object ValmetoWidgets {
    fun refreshAll(context: Context) {}
}

object BackgroundTaskService {
    fun resumeAudio(context: Context) {}
    fun resumeDocument(context: Context) {}
}
