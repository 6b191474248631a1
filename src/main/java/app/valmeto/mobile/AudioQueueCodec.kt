/*
 * Converts the pending-audio queue to a JSON array string and back. Upsert matches entries by path
 * and owner, and next picks by owner and paused flag.
 */
package app.valmeto.mobile

import org.json.JSONArray
import org.json.JSONObject

object AudioQueueCodec {
    /**
     * JSONObject.put drops keys whose value is null, so null jobId, sha256 or ownerId are omitted
     * and read back as null.
     */
    fun encode(values: List<BackgroundTaskResults.PendingAudio>): String =
        JSONArray(values.map { JSONObject()
            .put("path", it.path).put("duration", it.duration).put("estimate", it.estimate)
            .put("jobId", it.jobId).put("requestId", it.requestId)
            .put("sha256", it.sha256).put("ownerId", it.ownerId)
            .put("sizeBytes", it.sizeBytes)
            .put("paused", it.paused)
            .put("language", it.summaryLanguage).put("requirements", it.summaryRequirements)
        }).toString()

    fun decode(value: String): List<BackgroundTaskResults.PendingAudio> {
        // Every other field is required, and a missing key makes its getter throw JSONException.
        val loaded = JSONArray(value).let { array -> List(array.length()) { item ->
            val job = array.getJSONObject(item)
            BackgroundTaskResults.PendingAudio(
                path = job.getString("path"),
                duration = job.getInt("duration"),
                estimate = job.getInt("estimate"),
                jobId = job.decodeOptional("jobId"),
                requestId = job.getString("requestId"),
                sha256 = job.decodeOptional("sha256"),
                ownerId = job.decodeOptional("ownerId"),
                sizeBytes = job.getLong("sizeBytes"),
                paused = job.getBoolean("paused"),
                summaryLanguage = job.getString("language"),
                summaryRequirements = job.getString("requirements"),
            )
        } }
        // Two entries with the same requestId make decoding throw IllegalArgumentException instead
        // of returning the list.
        require(loaded.map(BackgroundTaskResults.PendingAudio::requestId).distinct().size == loaded.size) {
            "Duplicate upload identity"
        }
        return loaded
    }

    /**
     * isNull is true for both an absent key and an explicit JSON null.
     */
    private fun JSONObject.decodeOptional(name: String): String? =
        if (isNull(name)) null else getString(name)

    fun upsert(values: List<BackgroundTaskResults.PendingAudio>, value: BackgroundTaskResults.PendingAudio): List<BackgroundTaskResults.PendingAudio> {
        // A matching entry is replaced in place, keeping its position. The same path under another
        // owner is appended as a separate entry.
        val index = values.indexOfFirst { it.path == value.path && it.ownerId == value.ownerId }
        return values.toMutableList().also { if (index < 0) it += value else it[index] = value }
    }

    // Prefers the owner's first unpaused entry, falling back to the owner's first entry.
    fun next(values: List<BackgroundTaskResults.PendingAudio>, owner: String?): BackgroundTaskResults.PendingAudio? {
        // A null owner selects nothing, even entries whose ownerId is null.
        val account = owner ?: return null
        val candidates = values.filter { it.ownerId == account }
        return candidates.firstOrNull { !it.paused } ?: candidates.firstOrNull()
    }
}
