/*
 * Settles a cloud schedule conflict in one of two ways: taking the cloud copy into local storage,
 * or uploading the local schedule against the cloud revision. Success clears cloudConflict and
 * sets a status message; failure keeps the conflict and shows the error text.
 */
package app.valmeto.mobile

import android.app.Application

internal suspend fun ValmetoViewModel.resolveCloudConflict(useCloud: Boolean, conflict: CloudConflict) {
    if (useCloud) {
        runCatching {
            val restored = restoringScheduleOver(conflict.cloud.data, savedData)
            store.checkpoint()
            store.save(restored)
            // Assigned before the reminder reschedule below, which reads savedData.
            savedData = restored
            data = restored
            loadError = null
            ReminderScheduler.reschedule(getApplication<Application>(), savedData)
            ValmetoWidgets.refreshAll(getApplication<Application>())
            cloud.rememberRevision(conflict.cloud.revision, conflict.cloud.updatedAt)
        }.onSuccess {
            cloudSession = cloud.currentSession
            cloudConflict = null
            cloudMessage = "已使用云端课表"
        }.onFailure {
            cloudMessage = it.message ?: "云端课表应用失败"
        }
    } else {
        runCatching {
            cloud.uploadSchedule(savedData, conflict.cloud.revision, true)
        }.onSuccess {
            cloudSession = it
            cloudConflict = null
            cloudMessage = "已用本机课表更新云端"
        }.onFailure {
            cloudMessage = it.message ?: "云端更新失败"
        }
    }
    // Reached on both branches, whether they succeed or fail.
    cloudBusy = false
}
