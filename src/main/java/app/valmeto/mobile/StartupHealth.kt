package app.valmeto.mobile

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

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

/**
 * Counts starts that have not reached a stable first frame. A start that crashed (or was retried)
 * within two minutes of its beginning makes the next start a recovering one.
 */
class StartupHealth(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("valmeto_startup", Context.MODE_PRIVATE)

    /** Returns true when this start follows one that failed. */
    fun begin(): Boolean {
        val now = System.currentTimeMillis()
        val unfinished = prefs.safeBoolean("unfinished", false)
        val attempts = prefs.safeInt("attempts", 0)
        val recovering = shouldRecoverStartup(unfinished, prefs.safeLong("started", 0L), prefs.safeLong("crashed", 0L), attempts, now)
        prefs.edit().putBoolean("unfinished", true).putLong("started", now)
            .putInt("attempts", if (unfinished) attempts + 1 else 1).commit()
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            if (prefs.safeBoolean("unfinished", false)) recordStartupFailure(error)
            previous?.uncaughtException(thread, error)
        }
        return recovering
    }

    /** The tutorial's appearance overrides are the state a failed start may have left behind. */
    fun repairAuxiliaryState() {
        TutorialAppearance.mode = null
        TutorialAppearance.skin = null
    }

    fun recordStartupFailure(t: Throwable) {
        prefs.edit().putLong("crashed", System.currentTimeMillis()).putString("failure", t.toString()).commit()
    }

    fun stable() {
        prefs.edit().putBoolean("unfinished", false).putInt("attempts", 0).remove("failure").commit()
    }
}

@Composable
fun CompatibilityRecoveryScreen(message: String?, onClose: () -> Unit) {
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically)
    ) {
        Text("启动时出现问题，数据未被改动。")
        Text(message ?: "")
        Button(onClick = onClose, content = ComposableSingletonsMainActivity.closeAppButtonLabel)
    }
}
