package app.valmeto.mobile

/**
 * A stored value of another type makes the getter throw. Removing the key with commit() makes
 * later reads return the default.
 */
internal fun android.content.SharedPreferences.safeBoolean(key: String, default: Boolean) = try {
    getBoolean(key, default)
} catch (_: Throwable) {
    edit().remove(key).commit()
    default
}

internal fun android.content.SharedPreferences.safeLong(key: String, default: Long) = try {
    getLong(key, default)
} catch (_: Throwable) {
    edit().remove(key).commit()
    default
}

internal fun android.content.SharedPreferences.safeInt(key: String, default: Int) = try {
    getInt(key, default)
} catch (_: Throwable) {
    edit().remove(key).commit()
    default
}

// A launch that never finished within two minutes counts as failed if it crashed or was retried.
internal fun shouldRecoverStartup(unfinished: Boolean, started: Long, crashed: Long, attempts: Int, now: Long): Boolean {
    // A start time later than now, from a clock moved back, never counts as abandoned.
    val abandoned = unfinished && started > 0L && now - started in 0..120_000L
    return abandoned && (crashed >= started || attempts >= 2)
}
