package app.valmeto.mobile

import android.app.NotificationManager

/** State of a notification channel. */
internal enum class NotificationChannelState { ENABLED, BLOCKED, NOT_CREATED, UNKNOWN }

/** The state of channel [id]: blocked when the user set it to no importance; UNKNOWN when it can't be read. */
internal fun channelState(manager: NotificationManager, id: String): NotificationChannelState = runCatching {
    val channel = manager.getNotificationChannel(id) ?: return NotificationChannelState.NOT_CREATED
    if (channel.importance == NotificationManager.IMPORTANCE_NONE) NotificationChannelState.BLOCKED else NotificationChannelState.ENABLED
}.getOrDefault(NotificationChannelState.UNKNOWN)
