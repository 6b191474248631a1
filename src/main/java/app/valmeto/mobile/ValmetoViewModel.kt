package app.valmeto.mobile

import android.app.Application
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The app's state. The stored data is loaded in the constructor, so a failure there reaches
 * MainActivity's recovery path. data is what the screens show and edit; savedData is what is on
 * disk, and the two differ while an edit is unsaved.
 */
class ValmetoViewModel(application: Application) : AndroidViewModel(application) {
    val appContext: Context get() = getApplication<Application>()
    val store = CourseStore(application)
    var savedData by mutableStateOf(store.load())
    var data by mutableStateOf(savedData)
    var loadError by mutableStateOf<String?>(null)
    var message by mutableStateOf<String?>(null)
    private val ui = application.getSharedPreferences("valmeto_ui", Context.MODE_PRIVATE)
    var tutorialPending by mutableStateOf(!ui.safeBoolean("tutorialDone", false))
        private set
    /** The version whose release notes are waiting to be shown, or null. */
    var releaseNotes by mutableStateOf<String?>(null)
        private set

    /** What the editor routes open: a course id and its occurrence date, a deadline id; null for a new one. */
    var editorCourse by mutableStateOf<Pair<String, LocalDate?>?>(null)
    var editorDeadlineId by mutableStateOf<String?>(null)

    init {
        AppLanguage.english = savedData.settings.language == "en"
    }

    @JvmName("updateMessage")
    fun setMessage(value: String?) { message = value }

    fun isEditing() = data != savedData

    /** Writes next to disk first, so a failed save keeps the screen on the stored data. */
    fun save(next: AppData) {
        store.save(next)
        savedData = next
        data = next
        AppLanguage.english = next.settings.language == "en"
        ReminderScheduler.reschedule(appContext, savedData)
        ValmetoWidgets.refreshAll(appContext)
    }

    fun discardEdits() { data = savedData }

    // Home (timetable): the steps of the unsaved edits, for undo and redo.
    var undoSteps by mutableStateOf(listOf<AppData>())
    var redoSteps by mutableStateOf(listOf<AppData>())
    fun edit(next: AppData) { undoSteps = undoSteps + data; redoSteps = emptyList(); data = next }
    fun undo() { undoSteps.lastOrNull()?.let { redoSteps = redoSteps + data; undoSteps = undoSteps.dropLast(1); data = it } }
    fun redo() { redoSteps.lastOrNull()?.let { undoSteps = undoSteps + data; redoSteps = redoSteps.dropLast(1); data = it } }
    // Courses (overview, editor): a save that shows its failure as the notice and reports it.
    // Todos and deadlines: a screen's save; a refused one leaves its message and gives false.
    fun trySave(next: AppData): Boolean = runCatching { save(next) }.onFailure { setMessage(it.message) }.isSuccess

    fun finishTutorial() {
        ui.edit().putBoolean("tutorialDone", true).apply()
        tutorialPending = false
    }

    /** The notes of this version are shown once, on the first start after an update. */
    fun checkForUpdate() {
        val seen = ui.getString("releaseNotesSeen", null)
        if (seen == null) ui.edit().putString("releaseNotesSeen", CurrentReleaseNotes.version).apply()
        else if (seen != CurrentReleaseNotes.version) releaseNotes = CurrentReleaseNotes.version
    }

    fun dismissReleaseNotes() {
        ui.edit().putString("releaseNotesSeen", CurrentReleaseNotes.version).apply()
        releaseNotes = null
    }

    // Settings: the release notes of this version, shown again on demand.
    fun showReleaseNotes() { releaseNotes = CurrentReleaseNotes.version }
    // Recordings: the note that record_detail opens; a new recording or import is kept as a note
    // (false, and its file deleted, when the note is refused); a deleted one takes its audio along.
    var detailNoteId by mutableStateOf<String?>(null)

    fun captureLocalRecording(file: File, durationSeconds: Int): Boolean =
        runCatching { save(savedData.copy(notes = listOf(LessonNote(durationSeconds = durationSeconds, audioPath = file.absolutePath)) + savedData.notes)) }
            .onFailure { file.delete(); setMessage(it.message) }.isSuccess

    fun deleteRecording(id: String) {
        val note = savedData.notes.firstOrNull { it.id == id } ?: return
        runCatching { save(savedData.copy(notes = savedData.notes - note)) }
            .onSuccess { note.audioPath?.let { File(it).delete() } }.onFailure { setMessage(it.message) }
    }

    // Notebooks: the account's notebooks with their sources, imports and questions; the notebook that notebook_detail opens.
    val notebooks by lazy { NotebookWorkspace(appContext, viewModelScope) }
    var notebookId by mutableStateOf<String?>(null)
    fun clearMessage() { message = null }

    // The recording, AI and cloud areas fill these with their work.
    fun resumeAiBackgroundWork() {
        val owner = currentBackgroundOwner(appContext) ?: return
        if (aiWork.tasks(owner).any { it.busy || it.cancelPending }) AiBackgroundWork.schedule(appContext)
    }
    fun consumeAiBackgroundResults() {
        val owner = currentBackgroundOwner(appContext)
        aiHistoryOwner = owner
        if (owner != null) viewModelScope.launch { consumeAiResults(owner) } else aiTasks = emptyList()
    }
    fun syncCloudIfStale() { if (savedData != cloudSyncedData || System.currentTimeMillis() - cloudSyncedAt > 10 * 60_000) viewModelScope.launch { syncCloud() } }

    // Cloud account and sync: the service client, its session and the schedule's cloud copy.
    val cloud = CloudAccountClient(application)
    var cloudSession by mutableStateOf(cloud.currentSession)
    var cloudConflict by mutableStateOf<CloudConflict?>(null)
    var cloudMessage by mutableStateOf<String?>(null)
    var cloudBusy by mutableStateOf(false)
    private var cloudSyncedData: AppData? = null
    private var cloudSyncedAt = 0L

    /**
     * Uploads the schedule while the cloud copy is the one this device saw last; takes a newer cloud
     * copy when nothing local would be lost; else leaves a conflict for the account screen.
     */
    suspend fun syncCloud() {
        val session = cloud.currentSession
        if (session == null || cloudBusy || cloudConflict != null) return
        cloudBusy = true
        val local = savedData
        runCatching {
            val remote = cloud.downloadSchedule()
            when {
                remote != null && restoringScheduleOver(remote.data, local) == local -> cloud.rememberRevision(remote.revision, remote.updatedAt)
                remote == null || remote.revision == session.revision -> cloud.uploadSchedule(local, remote?.revision ?: 0, false)
                local.courses.isEmpty() && local.deadlines.isEmpty() && local.notes.isEmpty() && local.todos.isEmpty() -> return resolveCloudConflict(true, CloudConflict(remote))
                else -> cloudConflict = CloudConflict(remote)
            }
        }.onSuccess {
            cloudSyncedData = local
            cloudSyncedAt = System.currentTimeMillis()
        }.onFailure { cloudMessage = it.message ?: "云端同步失败" }
        cloudSession = cloud.currentSession
        cloudBusy = false
    }

    /** After signing in, signing out or deleting the account: the new session, synced at once. */
    suspend fun cloudSessionChanged() {
        cloudSession = cloud.currentSession
        cloudConflict = null
        cloudSyncedData = null
        syncCloud()
    }

    // The AI task queue: AI requests as background tasks of their owner, and each owner's AI history.
    val aiWork = AiWorkQueue(application)
    val aiHistoryStore = AiHistoryStore(application)
    /** The owner whose history aiMessageState and aiTaskHistory hold. */
    var aiHistoryOwner by mutableStateOf<String?>(null)
    var aiMessageState by mutableStateOf<List<AiChatMessage>>(emptyList())
    var aiTaskHistory by mutableStateOf<List<AiTaskRecord>>(emptyList())
    /**
     * The current owner's tasks as of the last consumeAiBackgroundResults(): each screen takes the
     * results of its finished tasks from here (fetchAiTaskResult), then consumes them (consumeAiTask).
     */
    var aiTasks by mutableStateOf<List<AiBackgroundTask>>(emptyList())

    /** Records each task whose status changed in the owner's history, then shows that history and the tasks. */
    private suspend fun consumeAiResults(owner: String) {
        val tasks = withContext(Dispatchers.IO) {
            val saved = aiHistoryStore.tasks(owner)
            fetchAiTasks(owner).onEach { task ->
                val status = if (task.busy) "running" else task.state
                val old = saved.find { it.id == task.requestId }
                if (old?.status == status) return@onEach
                val input = runCatching { aiWork.input(task) }.getOrNull()
                val title = listOf("command", "question", "name").firstNotNullOfOrNull { input?.optString(it)?.ifBlank { null } } ?: task.kind
                try {
                    saveAiTask(owner, AiTaskRecord(task.requestId, task.kind, title, status, old?.createdAt ?: task.createdAt, System.currentTimeMillis(), task.jobId, task.message))
                } catch (_: Exception) {
                    reportHistorySaveFailure()
                }
            }
        }
        // Read here on the main thread, where answers are stored and shown: a copy read earlier could hide an answer shown since.
        applyAiHistory(owner, aiHistoryStore.messages(owner), aiHistoryStore.tasks(owner))
        if (aiHistoryOwner == owner) aiTasks = tasks
    }

    // Audio upload: finished transcripts and summaries go into their recordings' notes,
    // and into an unsaved edit's draft too.
    fun consumeBackgroundResults() {
        val results = BackgroundTaskResults.audioResults(appContext).ifEmpty { return }
        fun AppData.withResults() = copy(notes = notes.map { note ->
            results.lastOrNull { it.path == note.audioPath }?.let { note.copy(transcript = it.transcript, summary = it.summary, keyPoints = it.keyPoints) } ?: note
        })
        val draft = data.takeIf { isEditing() }
        runCatching { save(savedData.withResults()) }
            .onSuccess { draft?.let { data = it.withResults() }; BackgroundTaskResults.clearAudioResults(appContext, results) }
            .onFailure { setMessage(it.message) }
    }

    // Recording detail: each note's questions and checklist, and its regenerated summary through the AI queue.
    val recordingInsights = RecordingInsightsStore(application)

    /** What regenerating the note's summary would take (the service's quote: usesTokens and the like). */
    suspend fun quoteRecordingSummary(note: LessonNote, language: String, requirements: String): org.json.JSONObject =
        cloud.request("POST", im.valmeto.shared.ServiceContract.summaryQuote, summaryRequest(note, language, requirements, false))

    /** confirm: the student agreed to a charge the quote named. */
    fun regenerateRecordingSummary(noteId: String, language: String, requirements: String, confirm: Boolean) {
        val owner = currentBackgroundOwner(appContext) ?: return setMessage(recordingCopy("请先登录", "Sign in first"))
        val note = savedData.notes.firstOrNull { it.id == noteId } ?: return
        regenerateRecordingSummaryTask(owner, note, language, requirements, confirm, noteId)
        consumeAiBackgroundResults()
    }

    // Recognize and import: the import waiting in the preview for confirmation.
    var importPreview by mutableStateOf<ImportPreview?>(null)
}
