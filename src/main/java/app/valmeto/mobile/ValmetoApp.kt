/*
 * The app's root composable and its navigation. The current route lives in a saveable state, and
 * every navigation request goes through a guard that parks the target in leaveTarget while an edit
 * is unsaved, so that the leave dialog decides whether to save, discard or stay. Route changes
 * slide horizontally, with the direction taken from a fixed order of route groups. Token
 * parameters re-run effects: launch requests open a course, a recording or AI work, and vm.message
 * is mirrored into a notice that is cleared when the app stops. The dock, its measured inset, the
 * first-run guide and the cloud and release-notes dialogs are layered over the pages.
 */
package app.valmeto.mobile

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import im.valmeto.shared.ServiceContract
import java.time.LocalDate

/** A tutorial scene and the beat within it, for the screens that animate along. */
data class OnboardingTargets(val scene: Int, val beat: Int)

/**
 * Routes that show the floating dock and give their page the dock's height as LocalDockInset;
 * every other route gets a zero inset and no dock.
 */
private val dockRoutes = setOf("home", "recognize", "record", "notebooks", "settings", "ics_import", "notebook_detail", "schools", "import_hub")

/**
 * Titles for the fallback heading in RouteScreen. Each route maps to its tab's title, so import
 * and preview both read 识别.
 */
private val routeTitles = mapOf(
    "home" to "课表", "list" to "列表", "todos" to "待办", "editor" to "编辑课表", "deadline_editor" to "新建截止日",
    "batch" to "表格编辑", "import_hub" to "识别", "recognize" to "识别", "import" to "识别", "ics_import" to "识别",
    "preview" to "识别", "ai_history" to "识别", "record" to "录音", "record_detail" to "录音", "record_mindmap" to "录音",
    "notebooks" to "笔记", "notebook_detail" to "笔记", "settings" to "设置", "account" to "设置",
)

/**
 * Orders the route groups for slide direction: timetable 0, recognize and import 1, recording 2,
 * notes 3, and any other route, such as settings or account, 4. Going from home (0) to record (2)
 * gives direction 1, and the reverse gives -1.
 */
private fun pageMotionDirectionIndex(route: String): Int = when (route) {
    "home", "list", "todos", "editor", "deadline_editor", "batch" -> 0
    "schools", "import_hub", "recognize", "import", "preview", "ai_history" -> 1
    "record", "record_detail", "record_mindmap" -> 2
    "notebooks", "notebook_detail" -> 3
    else -> 4
}

/**
 * Equal indices, such as two unlisted routes (both 4), count as moving forward (1).
 */
internal fun pageMotionDirection(from: String, to: String): Int =
    if (pageMotionDirectionIndex(to) < pageMotionDirectionIndex(from)) -1 else 1

/** Asks before an edit is left unsaved; otherwise goes straight to target. */
internal fun navigate(model: ValmetoViewModel, leaveTarget: MutableState<String>, screen: MutableState<String>, target: String) {
    // Navigating to the route already shown does nothing, so no leave dialog opens.
    if (target == screen.value) return
    // While editing, the screen stays where it is and the target waits in leaveTarget, whose
    // non-empty value shows the leave dialog.
    if (model.isEditing()) leaveTarget.value = target else screen.value = target
}

/**
 * The tokens act as effect keys: a new launchToken re-runs the launch routing, a new refreshToken
 * re-registers the lifecycle observer, and a new entryToken replays the entry fade, whose target
 * is entryReady.
 */
@Composable
fun ValmetoApp(
    vm: ValmetoViewModel,
    courseId: String?,
    dateStr: String?,
    launchToken: Int,
    refreshToken: Int,
    entryToken: Int,
    entryReady: Boolean,
    openRecording: Boolean,
    openAiBackground: Boolean,
    aiWorkOwner: String?,
    aiWorkNoteId: String?,
) {
    // Saveable, so the route survives configuration changes; it starts on home. An empty
    // leaveTarget or notice means no dialog or notice is showing.
    val screen = rememberSaveable { mutableStateOf("home") }
    val leaveTarget = remember { mutableStateOf("") }
    val notice = remember { mutableStateOf("") }
    // Built once per view model from the same three states that navigate takes, so the screens get
    // a stable callback across recompositions.
    val onNavigate = remember(vm) { navigateCallback(vm, leaveTarget, screen) }
    // Zero until the dock reports its measured height.
    var dockHeight by remember { mutableStateOf(0.dp) }
    // Asked once, when the guide ends with "开始使用".
    var cloudPrompt by rememberSaveable { mutableStateOf(false) }

    // Each new launch (a widget, a notification) may ask for a course, a recording or AI work.
    LaunchedEffect(launchToken) {
        // The first matching case wins: a course id goes before a recording request, which goes
        // before AI work; with none of them set, the launch changes nothing.
        when {
            // The editor target is set before navigating so that the editor route opens it; a
            // missing dateStr leaves the date in the pair null.
            courseId != null -> { vm.editorCourse = courseId to dateStr?.let(LocalDate::parse); onNavigate("editor") }
            openRecording -> onNavigate("record")
            // A note opens only when the work's owner is the signed-in one; otherwise the current owner's AI history.
            openAiBackground -> if (aiWorkNoteId != null && ServiceContract.ownerMatches(aiWorkOwner.orEmpty(), vm.cloudSession?.userId, currentBackgroundOwner(vm.appContext))) {
                // The note id is set before the route changes, because it names the note that
                // record_detail opens.
                vm.detailNoteId = aiWorkNoteId; onNavigate("record_detail")
            } else onNavigate("ai_history")
        }
    }
    // Runs once per view model: filterNotNull drops the cleared state, and each remaining message
    // goes to NoticeCollector, which is given notice to write.
    LaunchedEffect(vm) { snapshotFlow { vm.message }.filterNotNull().collect(NoticeCollector(vm, notice)) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Also keyed on refreshToken, so a new token disposes of the old effect and adds a fresh
    // observer.
    DisposableEffect(lifecycle, refreshToken) {
        // A notice shown before the app went to the background is not shown again on return.
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_STOP) notice.value = "" }
        lifecycle.addObserver(observer)
        LifecycleObserverDisposable(lifecycle, observer)
    }

    // Children draw in order: the backdrop lies under the pages, and the dock, the notice and the
    // tutorial lie over them, with the tutorial on top.
    Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        AppBackdrop(vm.data)
        key(entryToken) {
            // A new entryToken plays the entry again: each key starts hidden.
            val entry = remember { MutableTransitionState(false) }.apply { targetState = entryReady }
            AnimatedVisibility(entry, enter = fadeIn()) {
                CompositionLocalProvider(LocalDockInset provides if (screen.value in dockRoutes) dockHeight else 0.dp) {
                    // The outgoing page slides opposite to the incoming one: with direction 1 the
                    // new page enters from the right edge and the old one leaves to the left.
                    AnimatedContent(screen.value, transitionSpec = {
                        val direction = pageMotionDirection(initialState, targetState)
                        slideInHorizontally { it * direction } togetherWith slideOutHorizontally { -it * direction }
                    }, label = "page") { route ->
                        RouteScreen(vm, route, onNavigate)
                    }
                }
            }
        }
        if (screen.value in dockRoutes) {
            Box(Modifier.align(Alignment.BottomCenter)) {
                // The reported height feeds dockHeight and, through it, the inset that dock routes
                // receive above.
                MeasuredFloatingDock(screen.value, onNavigate) { dockHeight = it }
            }
        }
        if (notice.value.isNotEmpty()) {
            Text(notice.value, Modifier.align(Alignment.TopCenter).statusBarsPadding().padding(16.dp), color = ink)
        }
        // While pending, the guide covers the whole app; only its start button, through onStarted,
        // opens the cloud prompt.
        if (vm.tutorialPending) Tutorial(vm) { cloudPrompt = true }
    }

    if (leaveTarget.value.isNotEmpty()) {
        // Captured so that the actions still have the target after they clear leaveTarget, which
        // closes the dialog.
        val target = leaveTarget.value
        // When save and leave fails, the screen does not change and the failure's message is
        // shown; data keeps the edit.
        GlassAlertDialog(
            onDismissRequest = { leaveTarget.value = "" },
            title = ComposableSingletonsMainActivity.leaveEditModeQuestion,
            confirmButton = {
                GlassButton(onClick = {
                    leaveTarget.value = ""
                    runCatching { vm.save(vm.data) }
                        .onSuccess { screen.value = target }
                        .onFailure { vm.setMessage(it.message) }
                }, content = ComposableSingletonsMainActivity.saveAndLeaveLabel)
            },
            dismissButton = {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Continue editing only closes the dialog; the screen and data stay as they
                    // are.
                    GlassOutlinedButton(onClick = { leaveTarget.value = "" }, content = ComposableSingletonsMainActivity.continueEditingLabel)
                    // Discarding restores data to the saved copy before moving, so the next screen
                    // starts without the edit.
                    GlassOutlinedButton(onClick = {
                        leaveTarget.value = ""
                        vm.discardEdits()
                        screen.value = target
                    }, content = ComposableSingletonsMainActivity.discardChangesLabel)
                }
            },
        )
    }
    // The sign-in choice goes to the account route through the same guard as any other navigation.
    if (cloudPrompt) {
        GlassAlertDialog(
            onDismissRequest = { cloudPrompt = false },
            title = ComposableSingletonsMainActivity.cloudKeepQuestion,
            text = ComposableSingletonsMainActivity.accountHintMessage,
            confirmButton = { GlassButton(onClick = { cloudPrompt = false; onNavigate("account") }, content = ComposableSingletonsMainActivity.loginOrSignUpLabel) },
            dismissButton = { GlassOutlinedButton(onClick = { cloudPrompt = false }, content = ComposableSingletonsMainActivity.notNowLabel) },
        )
    }
    // Release notes wait until the guide is finished or skipped, so the two never show together;
    // both the dismissal and the button mark this version's notes as seen.
    if (vm.releaseNotes != null && !vm.tutorialPending) {
        GlassAlertDialog(
            onDismissRequest = vm::dismissReleaseNotes,
            title = ComposableSingletonsMainActivity.releaseNotesTitle,
            text = ComposableSingletonsMainActivity.releaseNotesContent,
            confirmButton = { GlassButton(onClick = vm::dismissReleaseNotes, content = ComposableSingletonsMainActivity.okButtonLabel) },
        )
    }
}

/** A route's screen; a route whose screen is not in the app yet shows its heading. */
@Composable
private fun RouteScreen(vm: ValmetoViewModel, route: String, onNavigate: (String) -> Unit) {
    when (route) {
        "settings" -> SettingsScreen(vm, onNavigate)
        "recognize" -> RecognizeScreen(vm, onNavigate)
        "import_hub" -> ImportHub(vm, onNavigate)
        "import" -> CourseTextImport(vm, onNavigate)
        "ics_import" -> CalendarImport(vm, onNavigate)
        "preview" -> TimetablePreview(vm, onNavigate)
        "ai_history" -> AiHistoryScreen(vm, onNavigate)
        "record" -> RecordScreen(vm, onNavigate)
        "record_detail" -> RecordingDetailScreen(vm, onNavigate)
        "record_mindmap" -> RecordingMindMapScreen(vm, onNavigate)
        "account" -> AccountScreen(vm, onBack = { onNavigate("settings") })
        "home" -> HomeScreen(vm, onNavigate)
        "batch" -> BatchScreen(vm) { onNavigate("home") }
        "list" -> CourseOverview(vm.data, { onNavigate("home") }, vm::trySave)
        // Keyed on the course, so a launch for another one while the editor is open starts it afresh.
        "editor" -> key(vm.editorCourse) { CourseEditorScreen(vm) { onNavigate("home") } }
        "todos" -> TodosScreen(vm.data, { onNavigate("home") }, vm::trySave, { onNavigate("recognize") }, { onNavigate("record") })
        "deadline_editor" -> DeadlineEditor(vm.data, vm.editorDeadlineId, { onNavigate("home") }, vm::trySave)
        "notebooks" -> NotebookLibraryScreen(vm, onNavigate)
        "notebook_detail" -> NotebookDetailScreen(vm, onNavigate)
        else -> Column(Modifier.fillMaxSize()) {
            // A route that has neither a screen nor a title, such as schools, shows its own name
            // as the heading.
            ScreenHeading(routeTitles[route] ?: route, onBack = { onNavigate("home") })
        }
    }
}

/** The first-run guide: a welcome, then the appearance, until finished or skipped. */
@Composable
private fun Tutorial(vm: ValmetoViewModel, onStarted: () -> Unit) {
    // Two scenes. User scrolling is off, so only the next button moves from the welcome scene to
    // the appearance scene.
    val pager = rememberPagerState { 2 }
    val scope = rememberCoroutineScope()
    // The appearance tried here lasts only while the guide is shown, unless it is kept at the end.
    DisposableEffect(Unit) { AppearanceResetOnDispose() }
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.4f)).pointerInput(Unit, TutorialSceneTouchHandler)) {
        HorizontalPager(pager, Modifier.align(Alignment.Center), userScrollEnabled = false) { scene ->
            WhiteCard(Modifier.padding(24.dp)) {
                Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    if (scene == 0) {
                        Text("课间", style = MaterialTheme.typography.headlineSmall, color = ink)
                        Text("按你的节奏", color = muted)
                        GlassButton(onClick = { scope.launch { scrollToPageOne(pager) } }) { Text("下一步") }
                    } else {
                        Text("外观", style = MaterialTheme.typography.headlineSmall, color = ink)
                        Text("页面、文字、按钮、课程和小组件同步适配。", color = muted)
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Each choice only records the mode in TutorialAppearance; nothing is
                            // saved until the start button is pressed.
                            listOf("system" to "跟随系统", "light" to "浅色", "dark" to "深色").forEach { (mode, label) ->
                                GlassOutlinedButton(onClick = { TutorialAppearance.mode = mode }) { Text(label) }
                            }
                        }
                        // If a mode was chosen, it is saved into the stored settings; a failed
                        // save is dropped and the guide finishes anyway. If no mode was chosen,
                        // nothing is saved.
                        GlassButton(onClick = {
                            TutorialAppearance.mode?.let { mode ->
                                runCatching { vm.save(vm.savedData.copy(settings = vm.savedData.settings.copy(themeMode = mode))) }
                            }
                            vm.finishTutorial()
                            onStarted()
                        }, content = ComposableSingletonsMainActivity.startUsingLabel)
                    }
                }
            }
        }
        // Skipping finishes the guide without saving the tried appearance and without the cloud
        // prompt.
        GlassOutlinedButton(onClick = vm::finishTutorial, modifier = Modifier.align(Alignment.TopEnd).statusBarsPadding().padding(16.dp)) { Text("跳过") }
    }
}
