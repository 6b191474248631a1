/*
 * Checks the recovery path that runs when a start never reaches a stable frame. The first test
 * launches MainActivity twice over stored data that cannot be parsed and watches recoveringLaunch
 * and the recovery screen. The second calls StartupHealth directly, pairing begin() with stable()
 * to show when a start counts as unfinished.
 */
package app.valmeto.mobile

import android.content.Context
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartupRecoveryTest {
    /**
     * Each call builds a new activity instance, so each call counts as one more start for the
     * recovery bookkeeping checked below.
     */
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get().let { it to Screen(it).apply { settle() } }

    @Test
    fun aStartThatFailsWhileLoadingShowsRecoveryAndTheNextStartRecovers() {
        // Stores text that is not valid JSON under the key the app loads from, so loading fails
        // during the first start.
        RuntimeEnvironment.getApplication().getSharedPreferences("valmeto_data", Context.MODE_PRIVATE)
            .edit().putString("data", "{not json").commit()
        val (first, screen) = start()
        // The first failing start is not itself a recovering launch, yet it already shows the
        // screen offering 关闭应用.
        assertFalse(first.recoveringLaunch)
        assertTrue(screen.texts().contains("关闭应用"))
        val (second, again) = start()
        assertTrue(second.recoveringLaunch)
        assertTrue(again.texts().contains("关闭应用"))
    }

    @Test
    fun recoveryEndsOnceAStartReachesAStableFrame() {
        val health = StartupHealth(RuntimeEnvironment.getApplication())
        assertFalse(health.begin())
        health.stable()
        assertFalse(health.begin())
        assertFalse(health.begin())
        // Two starts in a row never reached a stable frame: the one after them recovers.
        assertTrue(health.begin())
    }
}
