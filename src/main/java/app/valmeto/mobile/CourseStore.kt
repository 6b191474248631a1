/*
 * Keeps the whole AppData as one JSON string under the key "data" in private SharedPreferences.
 * load returns decoded data; on first run it saves and returns an empty AppData, and it re-saves
 * data whose schema version is below 3. save checks count limits and each item's error() before
 * encoding and committing, so invalid data never overwrites stored text. checkpoint copies the
 * current stored string to a separate backup key.
 */
package app.valmeto.mobile

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONObject

class CourseStore(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("valmeto_data", Context.MODE_PRIVATE)

    fun load(): AppData {
        val text = prefs.getString("data", null) ?: return AppData(emptyList(), Settings()).also { save(it) }
        val data = DataJson.decode(text)
        // A missing schemaVersion counts as 1, so that data is re-saved.
        val version = runCatching { JSONObject(text).optInt("schemaVersion", 1) }.getOrDefault(1)
        // Data written by an older schema is re-saved in the current format
        if (version < 3) runCatching { save(data) }
        return data
    }

    fun checkpoint() {
        val text = prefs.getString("data", null) ?: return
        // commit() blocks and returns success, and a false result throws IllegalStateException.
        check(prefs.edit().putString("beforeArchiveRestore", text).commit()) { "备份失败，已取消切换存档" }
    }

    fun save(data: AppData) {
        require(data.courses.size <= 1000) { "最多支持 1000 节课程" }
        require(data.deadlines.size <= 1000) { "最多支持 1000 个截止日" }
        require(data.notes.size <= 2000) { "最多支持 2000 份课堂总结" }
        // The first course, deadline or note whose error() is non-null aborts the save with that
        // message.
        data.courses.forEach { course -> course.error()?.let { message -> require(false, { message }) } }
        data.deadlines.forEach { item -> item.error()?.let { message -> require(false, { message }) } }
        data.notes.forEach { note -> note.error()?.let { message -> require(false, { message }) } }
        val encoded = DataJson.encode(data)
        require(encoded.length <= 8_000_000) {
            if (AppLanguage.english) "Your local notebook is too large to save safely. Export existing notes first; no data was overwritten."
            else "本地资料已超过安全保存上限，请先导出已有资料；原有数据未被覆盖。"
        }
        check(prefs.edit().putString("data", encoded).commit()) { "保存失败，请检查手机空间" }
    }
}
