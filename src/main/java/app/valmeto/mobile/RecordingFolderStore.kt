/*
 * Persists folder state as one JSON string under a single key in private SharedPreferences. load
 * rebuilds the folders, an assignments map whose values are folder ids, and an order list. save
 * validates limits, serializes the same three parts and commits synchronously.
 */
package app.valmeto.mobile

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class RecordingFolderStore(
    context: Context,
) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("valmeto_recording_folders_25", Context.MODE_PRIVATE)

    @Throws(JSONException::class)
    fun load(): RecordingFolderState {
        // With nothing stored yet, returns a default RecordingFolderState instead of parsing.
        val raw = prefs.getString("data", null) ?: return RecordingFolderState()
        val json = JSONObject(raw)
        val folderItems = json.getJSONArray("folders")
        val folders = List(folderItems.length()) { index ->
            folderItems.getJSONObject(index).let {
                // A missing expanded flag defaults to true; a missing id or title throws
                // JSONException, as do missing folders or assignments.
                RecordingFolder(
                    id = it.getString("id"),
                    title = it.getString("title"),
                    expanded = it.optBoolean("expanded", true),
                )
            }
        }
        val assignmentItems = json.getJSONObject("assignments")
        // A payload without order still loads, with an empty order list.
        val orderItems = json.optJSONArray("order") ?: JSONArray()
        val rawAssignments = assignmentItems.keys().asSequence()
            .associateWith(assignmentItems::getString)
        // Drop assignments that point to folders which no longer exist
        val assignments = rawAssignments.filterValues { id -> folders.any { it.id == id } }
        // Duplicate order entries keep only their first occurrence, e.g. [a, b, a] becomes [a, b].
        val order = List(orderItems.length()) { index -> orderItems.getString(index) }.distinct()
        return RecordingFolderState(folders, assignments, order)
    }

    @Throws(JSONException::class)
    fun save(state: RecordingFolderState) {
        // Rejects more than 100 folders, or any title that is blank or longer than 80 characters
        // after trimming, before anything is written.
        require(state.folders.size <= 100)
        require(state.folders.all { it.title.trim().length in 1..80 })
        val folders = JSONArray()
        state.folders.forEach { folder ->
            folders.put(
                JSONObject()
                    .put("id", folder.id)
                    .put("title", folder.title)
                    .put("expanded", folder.expanded),
            )
        }
        val payload = JSONObject()
            .put("folders", folders)
            .put("assignments", JSONObject(state.assignments))
            .put("order", JSONArray(state.order))
        // commit returns false when the write fails, and check turns that into an
        // IllegalStateException so callers never assume unsaved data was stored.
        check(prefs.edit().putString("data", payload.toString()).commit()) { "文件夹尚未保存，请检查存储空间" }
    }
}
