package app.valmeto.mobile

import android.app.NotificationManager

/** State of the background notification channel. */
internal enum class BackgroundChannelState { ENABLED, BLOCKED, NOT_CREATED, UNKNOWN }

/** The state of channel [id]: blocked when the user set it to no importance; UNKNOWN when it can't be read. */
internal fun channelState(manager: NotificationManager, id: String): BackgroundChannelState = runCatching {
    val channel = manager.getNotificationChannel(id) ?: return BackgroundChannelState.NOT_CREATED
    if (channel.importance == NotificationManager.IMPORTANCE_NONE) BackgroundChannelState.BLOCKED else BackgroundChannelState.ENABLED
}.getOrDefault(BackgroundChannelState.UNKNOWN)
