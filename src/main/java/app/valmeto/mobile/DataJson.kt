/*
 * Converts AppData to and from a pretty-printed JSON backup. encode writes one settings object and
 * four arrays of encoded records, using the shared and local exchange encoders. decode passes the
 * whole text to ArchiveCodec for the records and weekly remarks, then reparses the settings object
 * itself. It falls back to defaults for missing or unknown settings and clamps most numbers into
 * their ranges. On both sides, includeLocalMedia decides whether device-local background URIs are
 * carried, and it also reaches note encoding and archive decoding.
 */
package app.valmeto.mobile

import im.valmeto.shared.ArchiveCodec
import im.valmeto.shared.TodoRules
import im.valmeto.shared.WireCodec
import org.json.JSONArray
import org.json.JSONObject
import java.time.LocalDate

object DataJson {
    /**
     * With includeLocalMedia false the app and widget background URIs are written as null, which
     * org.json treats as removing the keys, so decode falls back to no background.
     */
    fun encode(data: AppData, includeLocalMedia: Boolean = true): String = JSONObject().apply {
        // decode in this object does not read schemaVersion itself; only ArchiveCodec receives the
        // text containing it.
        put("schemaVersion", WireCodec.cloudSchema)
        // The remarks map becomes a JSON object. decode takes weeklyRemarks from ArchiveCodec, not
        // from this key.
        put("weeklyRemarks", JSONObject(data.weeklyRemarks))
        put("settings", JSONObject().apply {
            put("hideEmptyWeekends", data.settings.hideEmptyWeekends)
            put("visibleStart", data.settings.visibleStart)
            put("visibleEnd", data.settings.visibleEnd)
            // termStart is written as an ISO date, for example 2024-09-02. decode requires this
            // key and parses it with LocalDate.parse, so a missing or malformed date makes decode
            // throw.
            put("termStart", data.settings.termStart.toString()); put("termName", data.settings.termName)
            put("reminders", data.settings.reminders); put("reminderMinutes", data.settings.reminderMinutes)
            put("editAllWeeks", data.settings.editAllWeeks)
            // The per-axis zooms are written next to the single gridZoom. When a backup lacks
            // gridZoomX or gridZoomY, decode falls back to gridZoom.
            put("gridZoomX", data.settings.gridZoomX); put("gridZoomY", data.settings.gridZoomY)
            put("widgetOpacity", data.settings.widgetOpacity)
            // customIcon may be null, which drops the key. decode keeps an icon only if it is
            // exactly '#' plus six hex digits.
            put("customTheme", data.settings.customTheme); put("customAccent", data.settings.customAccent); put("customSurface", data.settings.customSurface); put("customIcon", data.settings.customIcon)
            put("liquidGlass", data.settings.liquidGlass)
            put("appBackgroundUri", if (includeLocalMedia) data.settings.appBackgroundUri else null)
            put("appBackgroundBlur", data.settings.appBackgroundBlur); put("appBackgroundTone", data.settings.appBackgroundTone)
            put("cardBlur", data.settings.cardBlur); put("cardTone", data.settings.cardTone)
            put("courseBlur", data.settings.courseBlur); put("courseTone", data.settings.courseTone); put("courseText", data.settings.courseText)
            put("customUI", data.settings.customUI)
            // widgetFrosted is still written beside widgetBlur. When widgetBlur is absent, decode
            // uses widgetFrosted to pick a default blur.
            put("skin", data.settings.skin); put("glassBackground", data.settings.glassBackground); put("widgetFrosted", data.settings.widgetFrosted)
            put("widgetBlur", data.settings.widgetBlur); put("dockStyle", data.settings.dockStyle)
            put("themeMode", data.settings.themeMode); put("language", data.settings.language)
            put("gridZoom", data.settings.gridZoom); put("widgetBackgroundMode", data.settings.widgetBackgroundMode); put("widgetBackgroundUri", if (includeLocalMedia) data.settings.widgetBackgroundUri else null); put("widgetBackgroundTone", data.settings.widgetBackgroundTone); put("widgetTextMode", data.settings.widgetTextMode)
            // A null luminance removes the key. decode then defaults to NaN, which fails its
            // finite check and gives null again.
            put("widgetImageLuminance", data.settings.widgetImageLuminance?.toDouble())
            // The style is normalized before writing, and decode normalizes it once more after
            // applying its defaults.
            put("widgetStyle", JSONObject().apply { val safe = data.settings.widgetStyle.normalized(); put("cornerRadius", safe.cornerRadius); put("top", safe.top); put("bottom", safe.bottom); put("left", safe.left); put("right", safe.right) })
        })
        put("courseLines", JSONArray().apply { data.courses.forEach { put(CourseExchange.encodeCourse(it)) } })
        put("deadlineLines", JSONArray().apply { data.deadlines.forEach { put(DeadlineExchange.encodeDeadline(it)) } })
        put("todoLines", JSONArray().apply { data.todos.forEach { put(TodoRules.encode(it)) } })
        // Only notes receive includeLocalMedia, so note media can be dropped together with the two
        // background URIs.
        put("noteLines", JSONArray().apply { data.notes.forEach { put(NoteExchange.encodeNote(it, includeLocalMedia)) } })
    }.toString(2)

    /**
     * Throws on oversized text, a missing settings object, a missing or unparseable termStart, and
     * non-finite zoom, opacity or tone. Every other setting falls back to a default instead.
     */
    fun decode(text: String, includeLocalMedia: Boolean = true): AppData {
        // The limit counts characters, not bytes, and is checked before any parsing.
        require(text.length <= 8_000_000) { "备份文件过大" }
        val archive = ArchiveCodec.decode(text, includeLocalMedia)
        return archive.run {
            // The text is parsed a second time just for settings. getJSONObject throws if the key
            // is absent.
            val preference = JSONObject(text).getJSONObject("settings")
            val style = preference.optJSONObject("widgetStyle") ?: JSONObject()
            val widgetStyle = WidgetStyle(
                style.optDouble("cornerRadius", 24.0).toFloat(),
                style.optDouble("top", 14.0).toFloat(),
                style.optDouble("bottom", 14.0).toFloat(),
                style.optDouble("left", 14.0).toFloat(),
                style.optDouble("right", 14.0).toFloat()
            ).normalized()
            val widgetMode = preference.optString("widgetBackgroundMode", "solid").takeIf { it in listOf("solid", "translucent", "image") } ?: "solid"
            // A blank value, including a key dropped when encoding without local media, becomes
            // null.
            val widgetMedia = preference.optString("widgetBackgroundUri", "").ifBlank { null }
            val dockStyle = preference.optString("dockStyle", "floating").takeIf { it in setOf("floating", "liquid") } ?: "floating"
            // If widgetBlur is missing, frosted=true gives 0.375 and otherwise 0. A stored 1.4
            // clamps to 1, and a non-finite value becomes 0.
            val widgetBlur = preference.optDouble("widgetBlur", if (preference.optBoolean("widgetFrosted", false)) 0.375 else 0.0)
                .takeIf { it.isFinite() }?.toFloat()?.coerceIn(0f, 1f) ?: 0f
            // Each blur below is clamped to 0..1 with a default of 0.25, and each tone is clamped
            // to -1..1 with a default of 0.
            val appBlur = preference.optDouble("appBackgroundBlur", 0.25).takeIf { it.isFinite() }?.toFloat()?.coerceIn(0f, 1f) ?: 0.25f
            val appTone = preference.optDouble("appBackgroundTone", 0.0).takeIf { it.isFinite() }?.toFloat()?.coerceIn(-1f, 1f) ?: 0f
            val cardBlur = preference.optDouble("cardBlur", 0.25).takeIf { it.isFinite() }?.toFloat()?.coerceIn(0f, 1f) ?: 0.25f
            val cardTone = preference.optDouble("cardTone", 0.0).takeIf { it.isFinite() }?.toFloat()?.coerceIn(-1f, 1f) ?: 0f
            val courseBlur = preference.optDouble("courseBlur", 0.25).takeIf { it.isFinite() }?.toFloat()?.coerceIn(0f, 1f) ?: 0.25f
            val courseTone = preference.optDouble("courseTone", 0.0).takeIf { it.isFinite() }?.toFloat()?.coerceIn(-1f, 1f) ?: 0f
            val courseText = preference.optString("courseText", "auto").takeIf { it in setOf("auto", "black", "white") } ?: "auto"
            // A backup without customUI takes the customTheme value instead.
            val uiFlag = preference.optBoolean("customUI", preference.optBoolean("customTheme", false))
            val hideEmptyWeekends = preference.optBoolean("hideEmptyWeekends", true)
            // Minutes since midnight. Start is capped at 1410 so that start+30 never exceeds 1440,
            // which keeps the bounds of the next coerceIn valid. Example: start 600 and end 500
            // give an end of 630.
            val visibleStart = preference.optInt("visibleStart", 420).coerceIn(0, 1410)
            val visibleEnd = preference.optInt("visibleEnd", 1440).coerceIn(visibleStart + 30, 1440)
            // Without a customTheme key, the theme counts as custom when an app background URI is
            // present. The literal string "null" counts as absent.
            val legacyTheme = preference.optBoolean("customTheme", !preference.optString("appBackgroundUri", "").let { it.isBlank() || it == "null" })
            // Falls back to #245C9B when validThemeHex returns null.
            val accent = validThemeHex(preference.optString("customAccent", "#245C9B")) ?: "#245C9B"
            // optString defaults to an empty string, which fails the pattern and yields null.
            val icon = preference.optString("customIcon").takeIf { it.matches(Regex("#[0-9a-fA-F]{6}")) }
            val surface = validThemeHex(preference.optString("customSurface", "#245C9B")) ?: "#245C9B"
            val liquid = preference.optBoolean("liquidGlass", true)
            val media = preference.optString("appBackgroundUri", "").takeIf { it.isNotBlank() && it != "null" }
            // termStart is passed through monday, termName is cut to 80 characters, and
            // reminderMinutes is clamped to 1..120. String choices outside their fixed sets revert
            // to their defaults.
            val settings = Settings(
                termStart = monday(LocalDate.parse(preference.getString("termStart"))),
                termName = preference.optString("termName", "我的学期").take(80),
                reminders = preference.optBoolean("reminders", false),
                reminderMinutes = preference.optInt("reminderMinutes", 10).coerceIn(1, 120),
                customTheme = legacyTheme,
                customAccent = accent,
                customSurface = surface,
                customIcon = icon,
                liquidGlass = liquid,
                appBackgroundUri = media,
                appBackgroundBlur = appBlur,
                appBackgroundTone = appTone,
                cardBlur = cardBlur,
                cardTone = cardTone,
                courseBlur = courseBlur,
                courseTone = courseTone,
                courseText = courseText,
                hideEmptyWeekends = hideEmptyWeekends,
                visibleStart = visibleStart,
                visibleEnd = visibleEnd,
                themeMode = preference.optString("themeMode", "system").takeIf { it in listOf("system", "light", "dark") } ?: "system",
                language = preference.optString("language", "zh").takeIf { it in listOf("zh", "en") } ?: "zh",
                skin = preference.optString("skin", "forest").takeIf { it in setOf("forest", "ocean", "dusk", "sunset") } ?: "forest",
                dockStyle = dockStyle,
                gridZoom = preference.optDouble("gridZoom", 1.0).toFloat().coerceIn(0.65f, 1.80f),
                gridZoomX = preference.optDouble("gridZoomX", preference.optDouble("gridZoom", 1.0)).toFloat().coerceIn(0.65f, 1.80f),
                gridZoomY = preference.optDouble("gridZoomY", preference.optDouble("gridZoom", 1.0)).toFloat().coerceIn(0.65f, 1.80f),
                widgetOpacity = preference.optDouble("widgetOpacity", 1.0).takeIf { it.isFinite() }?.toFloat()?.coerceIn(0f, 1f) ?: 1f,
                widgetStyle = widgetStyle,
                widgetBackgroundMode = widgetMode,
                widgetBackgroundUri = widgetMedia,
                widgetBackgroundTone = preference.optDouble("widgetBackgroundTone", 0.0).toFloat().coerceIn(-1f, 1f),
                widgetTextMode = preference.optString("widgetTextMode", "auto").takeIf { it in setOf("auto", "black", "white") } ?: "auto",
                widgetImageLuminance = preference.optDouble("widgetImageLuminance", Double.NaN).takeIf { it.isFinite() && it in 0.0..1.0 }?.toFloat(),
                widgetFrosted = preference.optBoolean("widgetFrosted", false),
                widgetBlur = widgetBlur,
                editAllWeeks = preference.optBoolean("editAllWeeks", false),
                customUI = uiFlag,
                glassBackground = preference.optBoolean("glassBackground", true)
            )
            // NaN survives coerceIn, so non-finite zoom values are rejected here
            require(settings.gridZoom.isFinite() && settings.gridZoomX.isFinite() && settings.gridZoomY.isFinite() && settings.widgetOpacity.isFinite() && settings.widgetBackgroundTone.isFinite()) { "缩放比例无效" }
            AppData(courses.map { it.native() }, settings, deadlines.map { it.native() }, notes.map { it.native() }, weeklyRemarks, todos)
        }
    }
}
