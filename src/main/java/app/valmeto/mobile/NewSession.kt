package app.valmeto.mobile

/** Optional fields for adding one recurring course session. */
private data class NewSession(
    val day: String = "1",
    val start: String = "08:00",
    val end: String = "09:00",
    val weeks: String = "1-16",
)
