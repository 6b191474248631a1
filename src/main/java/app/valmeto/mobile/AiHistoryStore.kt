package app.valmeto.mobile

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** The AI history kept on this device for each owner: the assistant's messages and the records of its tasks. */
class AiHistoryStore(context: Context) {
    private val root = File(context.filesDir, "ai-history").apply { mkdirs() }

    private fun file(owner: String) = AtomicFile(File(root, UUID.nameUUIDFromBytes(owner.toByteArray()).toString() + ".json"))

    private fun read(owner: String): JSONObject = file(owner).takeIf { it.baseFile.exists() }?.let { JSONObject(it.readFully().decodeToString()) } ?: JSONObject()

    private fun JSONObject.list(key: String): List<JSONObject> = optJSONArray(key)?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } }.orEmpty()

    private fun write(owner: String, key: String, items: List<JSONObject>) {
        val file = file(owner)
        val bytes = read(owner).put(key, JSONArray(items)).toString().toByteArray()
        val out = file.startWrite()
        try { out.write(bytes); file.finishWrite(out) } catch (error: Exception) { file.failWrite(out); throw error }
    }

    fun tasks(owner: String): List<AiTaskRecord> = synchronized(lock) {
        read(owner).list("tasks").map {
            AiTaskRecord(it.getString("id"), it.getString("kind"), it.getString("title"), it.getString("status"), it.getLong("createdAt"),
                it.getLong("updatedAt"), it.optString("jobId").ifEmpty { null }, it.optString("details"), it.optString("snapshot"))
        }
    }

    fun messages(owner: String): List<AiChatMessage> = synchronized(lock) {
        read(owner).list("messages").map {
            AiChatMessage(it.getBoolean("fromUser"), it.getString("text"), it.optBoolean("error"), it.getString("id"), it.getLong("createdAt"),
                it.optString("taskId").ifEmpty { null }, it.optBoolean("pending"))
        }
    }

    /** Adds the record, or replaces the one of the same id. */
    fun saveTask(owner: String, record: AiTaskRecord) = synchronized(lock) {
        val old = tasks(owner)
        write(owner, "tasks", (if (old.any { it.id == record.id }) old.map { if (it.id == record.id) record else it } else old + record).map {
            JSONObject().put("id", it.id).put("kind", it.kind).put("title", it.title).put("status", it.status).put("createdAt", it.createdAt)
                .put("updatedAt", it.updatedAt).put("jobId", it.jobId).put("details", it.details).put("snapshot", it.snapshot)
        })
    }

    fun saveMessages(owner: String, messages: List<AiChatMessage>) = synchronized(lock) {
        write(owner, "messages", messages.map {
            JSONObject().put("fromUser", it.fromUser).put("text", it.text).put("error", it.error).put("id", it.id)
                .put("createdAt", it.createdAt).put("taskId", it.taskId).put("pending", it.pending)
        })
    }

    companion object {
        private val lock = Any()
    }
}
