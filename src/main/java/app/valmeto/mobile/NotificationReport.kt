package app.valmeto.mobile

/**
 * settingsTarget stays null unless a settings destination is given.
 */
data class NotificationReport(
    val sent: Boolean,
    val title: String,
    val message: String,
    val settingsTarget: String? = null
)
