package app.valmeto.mobile

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.util.AtomicFile
import im.valmeto.shared.ServiceContract
import java.io.File
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.delay
import org.json.JSONObject

/**
 * One AI request of an owner. state: queued, running (sent, the service is working), retry (a
 * failure that may pass; sent again later), result, failed (code and message), cancelled.
 * cancelPending: cancelled here while the service may still be working on it, and not told yet.
 */
data class AiBackgroundTask(
    val owner: String,
    val kind: String,
    val requestId: String,
    val noteId: String? = null,
    val digest: String? = null,
    val state: String = "queued",
    val code: String = "",
    val message: String = "",
    val jobId: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val cancelPending: Boolean = false,
) {
    val busy: Boolean get() = state in setOf("queued", "running", "retry")

    internal fun json(): JSONObject = JSONObject().put("owner", owner).put("kind", kind).put("requestId", requestId)
        .put("noteId", noteId).put("digest", digest).put("state", state).put("code", code).put("message", message)
        .put("jobId", jobId).put("createdAt", createdAt).put("cancelPending", cancelPending)

    companion object {
        internal fun of(o: JSONObject) = AiBackgroundTask(
            o.getString("owner"), o.getString("kind"), o.getString("requestId"), o.optString("noteId").ifEmpty { null },
            o.optString("digest").ifEmpty { null }, o.getString("state"), o.optString("code"), o.optString("message"),
            o.optString("jobId").ifEmpty { null }, o.getLong("createdAt"), o.optBoolean("cancelPending"),
        )
    }
}

/**
 * The queue of AI background tasks (the view model's aiWork), kept in files so that tasks survive a
 * restart: each task's state, its input and, once there, its result. A task is one owner's request
 * id; enqueueing the same request id again replaces it. Each change that leaves work to do schedules
 * AiBackgroundJobService.
 */
class AiWorkQueue(context: Context) {
    private val context = context.applicationContext
    private val root = File(context.noBackupFilesDir, "ai-work").apply { mkdirs() }

    private fun name(owner: String, requestId: String) = UUID.nameUUIDFromBytes("$owner\n$requestId".toByteArray()).toString()
    private fun file(task: AiBackgroundTask, suffix: String) = AtomicFile(File(root, name(task.owner, task.requestId) + suffix))

    private fun write(file: AtomicFile, value: JSONObject) {
        val out = file.startWrite()
        try { out.write(value.toString().toByteArray()); file.finishWrite(out) } catch (error: Exception) { file.failWrite(out); throw error }
    }

    private fun read(file: AtomicFile): JSONObject = JSONObject(file.readFully().decodeToString())

    fun enqueue(owner: String, kind: String, requestId: String, input: JSONObject, noteId: String? = null, digest: String? = null): AiBackgroundTask {
        val task = AiBackgroundTask(owner, kind, requestId, noteId, digest)
        synchronized(lock) {
            file(task, ".out").delete()
            write(file(task, ".in"), input)
            write(file(task, ".json"), task.json())
        }
        AiBackgroundWork.schedule(context)
        return task
    }

    /** The owner's tasks, oldest first. */
    fun tasks(owner: String): List<AiBackgroundTask> = synchronized(lock) {
        root.listFiles { f -> f.name.endsWith(".json") }.orEmpty()
            .mapNotNull { runCatching { AiBackgroundTask.of(read(AtomicFile(it))) }.getOrNull() }
            .filter { it.owner == owner }.sortedBy { it.createdAt }
    }

    /** The task as stored now, or null once consumed. */
    fun task(task: AiBackgroundTask): AiBackgroundTask? = synchronized(lock) { runCatching { AiBackgroundTask.of(read(file(task, ".json"))) }.getOrNull() }

    fun input(task: AiBackgroundTask): JSONObject = synchronized(lock) { read(file(task, ".in")) }

    /** The service's result of a task in state result. */
    fun result(task: AiBackgroundTask): JSONObject = synchronized(lock) { read(file(task, ".out")) }

    /** Stops a busy task; the next run tells the service. */
    fun cancel(task: AiBackgroundTask) {
        // Even a queued task may be on its way: the service is asked to stop whatever it holds under this id.
        val stopped = update(task) { if (it.busy) it.copy(state = "cancelled", cancelPending = true) else it }
        if (stopped?.cancelPending == true) AiBackgroundWork.schedule(context)
    }

    /** Sends a task that stopped in retry or failed again now, under the same request id. */
    fun retry(task: AiBackgroundTask) {
        update(task) { if (it.state == "retry" || it.state == "failed") it.copy(state = "queued", code = "", message = "") else it }
        AiBackgroundWork.schedule(context)
    }

    /** The screen that asked has taken the outcome: the task is gone. */
    fun consume(task: AiBackgroundTask) {
        synchronized(lock) { listOf(".json", ".in", ".out").forEach { file(task, it).delete() } }
    }

    /** Applies change to the stored task, if it is still there; returns what is stored then. */
    internal fun update(task: AiBackgroundTask, result: JSONObject? = null, change: (AiBackgroundTask) -> AiBackgroundTask): AiBackgroundTask? = synchronized(lock) {
        val stored = task(task) ?: return null
        val next = change(stored)
        if (result != null && next.state == "result") write(file(task, ".out"), result)
        if (next != stored) write(file(task, ".json"), next.json())
        next
    }

    companion object {
        // Shared by all instances: the view model and the job service use the same files.
        private val lock = Any()
    }
}

/** Runs the AI task queue in the background through AiBackgroundJobService. */
object AiBackgroundWork {
    private const val JOB_ID = 8630
    private const val POLL_MILLIS = 1_000L

    /** The service path of each kind of task. */
    private val paths = mapOf(
        "command" to ServiceContract.task, "image" to ServiceContract.recognize, "insight" to ServiceContract.insights,
        "mindmap" to ServiceContract.mindmap, "resummary" to ServiceContract.summary,
    )

    fun schedule(context: Context) {
        val job = JobInfo.Builder(JOB_ID, ComponentName(context, AiBackgroundJobService::class.java))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).build()
        context.getSystemService(JobScheduler::class.java)?.schedule(job)
    }

    /**
     * Sends the current owner's queued tasks (and those waiting for a retry), polls each until the
     * service reports a terminal state, and tells the service of cancelled ones. Returns whether all
     * is done: false while a task waits for a retry.
     */
    suspend fun run(context: Context): Boolean {
        val owner = currentBackgroundOwner(context) ?: return true
        val queue = AiWorkQueue(context)
        val client = CloudAccountClient(context)
        for (task in queue.tasks(owner)) {
            if (task.cancelPending) tellCancelled(client, queue, task) else if (task.busy) send(client, queue, task)
        }
        return queue.tasks(owner).none { it.busy || it.cancelPending }
    }

    private suspend fun send(client: CloudAccountClient, queue: AiWorkQueue, task: AiBackgroundTask) {
        val path = paths.getValue(task.kind)
        val query = ServiceContract.usesQueryRecovery(path)
        // A request id that the service no longer keeps can't be recovered: sending it again could repeat the work.
        if (!ServiceContract.recoverable(path, task.createdAt, System.currentTimeMillis()))
            return fail(queue, task, CloudApiException("LOCAL_CACHE_EXPIRED", taskCopy("任务已过期，请重新发起", "This task expired. Start it again.")))
        try {
            // Once the service has taken a task, task and recognize are asked by request id; the
            // others take the same request again and answer with the work under that id.
            suspend fun ask(sent: Boolean) = if (sent && query) client.request("GET", "$path?${ServiceContract.requestIDField(path)}=${task.requestId}")
                else client.request("POST", path, queue.input(task), task.requestId)
            var reply = ask(task.jobId != null)
            while (!ServiceContract.terminal(reply.optString("state"))) {
                queue.update(task) { if (it.busy) it.copy(state = "running", jobId = reply.optString("jobId").ifEmpty { it.jobId }) else it }
                delay(POLL_MILLIS)
                val now = queue.task(task) ?: return
                if (now.cancelPending) return tellCancelled(client, queue, now)
                if (!now.busy) return
                reply = ask(true)
            }
            val state = reply.getString("state")
            val now = queue.update(task, reply.optJSONObject("result")) {
                if (!it.busy) it
                else if (state == "applied") it.copy(state = "result", code = "", message = "")
                else if (state == "cancelled") it.copy(state = "cancelled")
                else it.copy(state = "failed", code = reply.optString("code").ifEmpty { state.uppercase() }, message = reply.optString("message"))
            }
            if (now?.cancelPending == true) tellCancelled(client, queue, now)
        } catch (error: CloudApiException) {
            fail(queue, task, error)
        } catch (error: IOException) {
            fail(queue, task, CloudApiException(ServiceContract.httpFailureCode(503), error.message ?: taskCopy("网络不可用", "No connection")))
        }
    }

    /** A failure that may pass leaves the task to be retried; any other stops it with its message. */
    private fun fail(queue: AiWorkQueue, task: AiBackgroundTask, error: CloudApiException) {
        val state = if (ServiceContract.failureState(error.code) == "interrupted") "retry" else "failed"
        queue.update(task) { if (it.busy) it.copy(state = state, code = error.code, message = error.message.orEmpty()) else it }
    }

    private suspend fun tellCancelled(client: CloudAccountClient, queue: AiWorkQueue, task: AiBackgroundTask) {
        try {
            client.request("POST", paths.getValue(task.kind) + "/cancel", null, task.requestId)
        } catch (error: IOException) {
            return
        } catch (_: CloudApiException) {
            // The service has no work of this id running any more: nothing left to stop.
        }
        queue.update(task) { it.copy(cancelPending = false) }
    }
}
