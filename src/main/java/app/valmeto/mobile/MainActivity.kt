/*
 * Hosts the Compose UI and guards startup against crash loops. onCreate asks StartupHealth whether
 * the last launch crashed, builds the ViewModel (showing a recovery screen if that throws), then
 * composes the themed app. Three counters held in Compose state are passed into ValmetoApp, so
 * bumping one recomposes it: launchToken in onNewIntent, entryToken on later onStart calls,
 * refreshToken on each onResume. recoveringLaunch stays true until three frames have drawn, and
 * while it is true the update check and cloud sync are skipped.
 */
package app.valmeto.mobile

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {
    lateinit var model: ValmetoViewModel
    private var entryReady by mutableStateOf(true)
    /**
     * Counts new intents, so ValmetoApp sees a changed value even when the new intent carries the
     * same extras.
     */
    private var launchToken by mutableIntStateOf(0)
    private var entryToken by mutableIntStateOf(0)

    // true 当本进程是"崩过后被自动重拉"的一次（见 StartupHealth）。
    // 据此跳过更新检查等启动动作，保证总能进到主界面。
    lateinit var startupHealth: StartupHealth
        private set
    var recoveringLaunch = false
        private set

    /**
     * Raised on every onResume once the model exists.
     */
    private var refreshToken by mutableIntStateOf(0)
    /**
     * Cleared on the first onResume with a ready model, which picks the longer startup delay.
     */
    private var firstResume = true
    /**
     * Lets onStart tell the first Started transition from later returns.
     */
    private var hasStarted = false

    companion object {
        /**
         * Boolean extra read during composition as openRecording; a missing extra means false.
         */
        const val EXTRA_OPEN_RECORDING = "app.valmeto.mobile.OPEN_RECORDING"
    }

    override fun onStart() {
        super.onStart()
        // 只在再次进入 Started（首次 onStart 之后）且不在编辑时换 entryToken，
        // 换新 key 会重播入场动画。
        if (hasStarted && ::model.isInitialized &&
            !model.isEditing()) {
            entryToken++
            if (!recoveringLaunch) model.checkForUpdate() // 冷启动由可取消的 onCreate 延迟任务统一节流
        }
        // Set after the check, so the first onStart never bumps entryToken or checks for updates.
        hasStarted = true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        startupHealth = StartupHealth(this)
        recoveringLaunch = startupHealth.begin()
        if (recoveringLaunch) {
            // 上轮启动崩过被自动重拉：先修"辅助状态"，防它们把本轮也带崩；
            // 其后首个 UI 帧稳定成功才认为修复有效。
            startupHealth.repairAuxiliaryState()
        }
        // ViewModel 构造期读持久化数据；失败时显示恢复屏。
        try {
            // If this throws, model stays uninitialized, which is why onStart and onResume test
            // isInitialized before using it.
            model = ViewModelProvider(this)[ValmetoViewModel::class.java]
        } catch (t: Throwable) {
            // 报告“没有稳定完成”；用户数据本身不变。
            startupHealth.recordStartupFailure(t)
            setContent {
                CompatibilityRecoveryScreen(t.message) { finishAndRemoveTask() }
            }
            // Returning here keeps the normal content from replacing the recovery screen.
            return
        }
        setContent {
            LaunchedEffect(Unit) {
                // Let the first frames draw before any maintenance work.
                repeat(3) { withFrameNanos {} }
                // 首帧已稳定：标记本次启动成功，并结束恢复模式。
                startupHealth.stable()
                // onResume's delayed job reads this flag after its wait. With a 5.5 s delay, the
                // job will usually see false and run the cloud sync if the three frames finish
                // first.
                recoveringLaunch = false
                delay(5_000) // 让这个延迟任务跟随当前 Activity/Composition 一起取消
                model.checkForUpdate()
            }
            // 教程进行中（tutorialPending）时主题与皮肤优先取 TutorialAppearance 的本会话覆盖，
            // 否则取已存 settings。
            val mode = if (model.tutorialPending) TutorialAppearance.mode ?: model.data.settings.themeMode
                else model.data.settings.themeMode
            val skin = if (model.tutorialPending) TutorialAppearance.skin ?: model.data.settings.skin
                else model.data.settings.skin
            val glassBg = model.data.settings.glassBackground
            val liquidGlass = model.data.settings.liquidGlass
            ValmetoTheme(mode, skin, glassBg, liquidGlass,
                settings = model.data.settings) {
                ValmetoApp(
                    vm = model,
                    courseId = intent.getStringExtra("courseId"),
                    dateStr = intent.getStringExtra("date"),
                    launchToken = launchToken,
                    refreshToken = refreshToken,
                    entryToken = entryToken,
                    entryReady = entryReady,
                    openRecording = intent.getBooleanExtra(EXTRA_OPEN_RECORDING, false),
                    openAiBackground = intent.getBooleanExtra("openAiBackground", false),
                    aiWorkOwner = intent.getStringExtra("aiWorkOwner"),
                    aiWorkNoteId = intent.getStringExtra("aiWorkNoteId")
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Without setIntent, getIntent would keep returning the launch intent and the new extras
        // would never reach the UI.
        setIntent(intent)
        launchToken++
    }

    override fun onResume() {
        super.onResume()
        if (::model.isInitialized) {
            // 回到前台：收取后台完成的结果。
            model.consumeBackgroundResults()
            model.resumeAiBackgroundWork()
            model.consumeAiBackgroundResults()
            refreshToken++
            val appContext = applicationContext
            // 恢复后台音频与文档任务；失败时忽略。
            try { BackgroundTaskService.resumeAudio(appContext) } catch (_: Throwable) {}
            try { BackgroundTaskService.resumeDocument(appContext) } catch (_: Throwable) {}
            // also yields the old value before clearing it, so only the first resume gets true.
            val coldStart = firstResume.also { firstResume = false }
            lifecycleScope.launch {
                // A cold or recovering start waits 5500 ms and a later resume waits 900 ms,
                // keeping this work off the first frames.
                delay(if (coldStart || recoveringLaunch) 5_500 else 900)
                model.consumeBackgroundResults()
                // Reminder rescheduling and the widget refresh run on Dispatchers.Default, and any
                // throwable is swallowed so this job still reaches the sync step.
                withContext(Dispatchers.Default) {
                    try {
                        ReminderScheduler.reschedule(appContext, model.savedData)
                        ValmetoWidgets.refreshAll(appContext)
                    } catch (_: Throwable) {
                    }
                }
                // 恢复模式下不做云同步。
                if (!recoveringLaunch) model.syncCloudIfStale()
            }
        }
    }
}
