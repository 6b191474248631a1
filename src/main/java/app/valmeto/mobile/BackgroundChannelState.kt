package app.valmeto.mobile

/** State of the background notification channel. */
internal enum class BackgroundChannelState { ENABLED, BLOCKED, NOT_CREATED, UNKNOWN }
