package app.valmeto.mobile

import android.content.Context
import android.util.Base64
import im.valmeto.shared.ServiceContract
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** The signed-in account on this device, with the cloud schedule's revision that it last saw. */
data class CloudSession(val userId: String, val email: String, val token: String, val revision: Long = 0, val updatedAt: Long = 0)

/** The schedule's cloud copy. */
data class CloudSchedule(val data: AppData, val revision: Long, val updatedAt: Long)

/** The cloud copy moved on while this device holds other data: one of the two must win. */
data class CloudConflict(val cloud: CloudSchedule)

class Captcha(val id: String, val image: ByteArray)

/** The cloud copy with this device's own media kept: files that never leave the device. */
internal fun restoringScheduleOver(cloud: AppData, local: AppData): AppData = cloud.copy(
    settings = cloud.settings.copy(appBackgroundUri = local.settings.appBackgroundUri),
    notes = cloud.notes.map { note -> note.copy(audioPath = local.notes.firstOrNull { it.id == note.id }?.audioPath) },
)

/** The signed-in account's id, which owns background work, or null when signed out. */
fun currentBackgroundOwner(context: Context): String? = CloudAccountClient(context).currentSession?.userId

/**
 * The client of the app's service (ServiceContract.baseURL, or the -DserviceUrl system property):
 * JSON over HTTP with the session's token. A reply other than 2xx throws CloudApiException with the
 * service's code and message. The session lives in shared preferences, so every instance sees it.
 */
class CloudAccountClient(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("valmeto_cloud", Context.MODE_PRIVATE)

    val baseUrl: String get() = System.getProperty("serviceUrl")?.takeIf { it.isNotBlank() } ?: ServiceContract.baseURL

    val currentSession: CloudSession?
        get() = prefs.getString("session", null)?.let { JSONObject(it) }?.run {
            CloudSession(getString("userId"), getString("email"), getString("token"), optLong("revision"), optLong("updatedAt"))
        }

    private fun keep(session: CloudSession?): CloudSession? {
        val editor = prefs.edit()
        if (session == null) editor.remove("session") else editor.putString("session", JSONObject().put("userId", session.userId)
            .put("email", session.email).put("token", session.token).put("revision", session.revision).put("updatedAt", session.updatedAt).toString())
        check(editor.commit()) { "无法保存登录状态" }
        return session
    }

    private fun session(): CloudSession = currentSession ?: throw CloudApiException("AUTH_REQUIRED", "请先登录", 401)

    /** The session of owner; work started by one account is never sent under another. */
    private fun sessionOf(owner: String): CloudSession = session().takeIf { it.userId == owner } ?: throw CloudApiException("AUTH_REQUIRED", "账号已切换，请重新登录", 401)

    /**
     * Sends body (with requestId under ServiceContract.requestIDField(path), when given) and returns
     * the reply's JSON.
     */
    suspend fun request(method: String, path: String, body: JSONObject? = null, requestId: String? = null, token: String? = currentSession?.token): JSONObject = withContext(Dispatchers.IO) {
        val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = 15_000
            connection.readTimeout = 60_000
            connection.setRequestProperty("Accept", "application/json")
            token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
            if (body != null || requestId != null) {
                val sent = (body ?: JSONObject()).apply { requestId?.let { put(ServiceContract.requestIDField(path), it) } }
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { it.write(sent.toString().toByteArray()) }
            }
            val status = connection.responseCode
            val text = (if (status in 200..299) connection.inputStream else connection.errorStream)?.use { it.readBytes().decodeToString() }.orEmpty()
            val reply = runCatching { JSONObject(text.ifBlank { "{}" }) }.getOrElse { JSONObject() }
            if (status !in 200..299) {
                val code = reply.optString("code").ifBlank { ServiceContract.httpFailureCode(status) }
                throw CloudApiException(code, reply.optString("message").ifBlank { "服务暂时不可用（$status）" }, status)
            }
            reply
        } finally {
            connection.disconnect()
        }
    }

    private fun signedIn(reply: JSONObject): CloudSession = reply.getJSONObject("user").let {
        keep(CloudSession(it.getString("id"), it.getString("email"), reply.getString("token")))!!
    }

    suspend fun captcha(): Captcha = request("GET", captchaPath, token = null).let {
        Captcha(it.getString("captchaId"), Base64.decode(it.getString("image"), Base64.DEFAULT))
    }

    suspend fun register(email: String, password: String, captchaId: String, captcha: String): CloudSession = signedIn(request("POST", ServiceContract.registerPath,
        JSONObject().put("email", email.trim()).put("password", password).put("captchaId", captchaId).put("captcha", captcha.trim()), token = null))

    suspend fun signIn(email: String, password: String): CloudSession =
        signedIn(request("POST", ServiceContract.login, JSONObject().put("email", email.trim()).put("password", password), token = null))

    /** The session ends on this device even when the service can't be told. */
    suspend fun signOut() {
        try { runCatching { request("POST", ServiceContract.logout) } } finally { keep(null) }
    }

    suspend fun deleteAccount(password: String) {
        request("POST", deletePath, JSONObject().put("password", password))
        keep(null)
    }

    /** Renews the session and reads the account's role and allowances. */
    suspend fun refreshProfile(): AccountProfile =
        request("POST", ServiceContract.refresh, token = session().token).getJSONObject("profile").run {
            fun long(key: String): Long? = if (isNull(key)) null else getLong(key)
            AccountProfile(
                role = optString("role", "default"), aiPoints = long("aiPoints")?.toInt(), aiTokenLimit = long("aiTokenLimit"),
                aiTokenUsed = optLong("aiTokenUsed"), audioSecondsLimit = long("audioSecondsLimit")?.toInt(),
                audioSecondsUsed = optInt("audioSecondsUsed"), audioBonusSeconds = optInt("audioBonusSeconds"),
                updateRewardSeconds = optInt("updateRewardSeconds"), membershipExpiresAt = optString("membershipExpiresAt").ifBlank { null },
                aiAssistant = optBoolean("aiAssistant"), audioSummary = optBoolean("audioSummary"),
                widgetBackground = optBoolean("widgetBackground"), multipleCloudSlots = optBoolean("multipleCloudSlots"),
            )
        }

    suspend fun uploadAvatar(file: File) {
        request("POST", avatarPath, JSONObject().put("image", Base64.encodeToString(file.readBytes(), Base64.NO_WRAP)))
    }

    /** The cloud copy, or null while there is none. */
    suspend fun downloadSchedule(): CloudSchedule? = request("GET", schedulePath).let {
        if (it.isNull("data")) null else CloudSchedule(DataJson.decode(it.getString("data"), false), it.getLong("revision"), it.getLong("updatedAt"))
    }

    /** Uploads data over the cloud copy at revision; unless forced, a newer cloud copy is refused (REQUEST_CONFLICT). */
    suspend fun uploadSchedule(data: AppData, revision: Long, force: Boolean): CloudSession {
        val reply = request("PUT", schedulePath, JSONObject().put("data", DataJson.encode(data, false)).put("revision", revision).put("force", force))
        rememberRevision(reply.getLong("revision"), reply.getLong("updatedAt"))
        return session()
    }

    /** The cloud revision that this device's schedule now matches. */
    fun rememberRevision(revision: Long, updatedAt: Long) {
        keep(session().copy(revision = revision, updatedAt = updatedAt))
    }

    suspend fun sendFeedback(owner: String, text: String, requestId: String) {
        request("POST", feedbackPath, JSONObject().put("text", text), requestId, sessionOf(owner).token)
    }

    /** A one-time code that signs a device in to the admin console; developer accounts only. */
    suspend fun adminLoginCode(): String = request("POST", adminCodePath, JSONObject()).getString("code")

    companion object {
        const val captchaPath = "/auth/captcha"
        const val deletePath = "/account/delete"
        const val avatarPath = "/account/avatar"
        const val schedulePath = "/schedule"
        const val feedbackPath = "/feedback"
        const val adminCodePath = "/admin/device-login-code"
    }

    // Notebooks: a document's text extracted, or public pages found, as the reply's sources (title, kind, text, url).
    suspend fun notebookTool(body: JSONObject, owner: String): JSONObject =
        request("POST", "/notebook/tools", body, null, sessionOf(owner).token)

    // Audio upload: one recording's chunked upload, sent under its owner's session only,
    // with the language and requirements of its summary.
    internal fun audioUploads(owner: String, summaryLanguage: String, summaryRequirements: String): AudioUploadApi = object : AudioUploadApi {
        val path = ServiceContract.audioUploads
        override suspend fun begin(requestId: String, duration: Int, size: Long, sha256: String) = request("POST", path, JSONObject().put("duration", duration)
            .put("size", size).put("sha256", sha256).put("summaryLanguage", summaryLanguage).put("summaryRequirements", summaryRequirements), requestId, sessionOf(owner).token)
        override suspend fun put(requestId: String, offset: Long, bytes: ByteArray) = request("PUT", "$path/chunk",
            JSONObject().put("offset", offset).put("data", Base64.encodeToString(bytes, Base64.NO_WRAP)), requestId, sessionOf(owner).token)
        override suspend fun status(requestId: String) = request("GET", "$path?requestId=$requestId", token = sessionOf(owner).token)
        override suspend fun complete(requestId: String) = request("POST", "$path/complete", null, requestId, sessionOf(owner).token)
    }

    // Questions about a note, asked directly: the request is sent again under its id until the service is done.
    suspend fun askRecordingInsight(note: LessonNote, turn: NoteInsightTurn, owner: String): NoteInsightAnswer {
        val body = JSONObject().put("note", NoteExchange.encodeNote(note, false)).put("turnId", turn.id).put("question", turn.question)
            .put("history", turn.history).put("turnCreatedAt", turn.createdAt).put("webSearch", turn.webSearch)
        try {
            var reply = request("POST", ServiceContract.insights, body, turn.requestId, sessionOf(owner).token)
            while (!ServiceContract.terminal(reply.optString("state"))) {
                kotlinx.coroutines.delay(1_000)
                reply = request("POST", ServiceContract.insights, body, turn.requestId, sessionOf(owner).token)
            }
            if (reply.getString("state") != "applied") throw NoteInsightRequestException(reply.optString("code").ifEmpty { "INSIGHTS_FAILED" }, reply.optString("message"))
            return NoteInsightAnswer.parse(reply.getJSONObject("result").getJSONObject("answer"))
        } catch (error: CloudApiException) {
            throw NoteInsightRequestException(error.code, error.message.orEmpty())
        }
    }
}
