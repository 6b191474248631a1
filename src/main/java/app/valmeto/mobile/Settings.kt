package app.valmeto.mobile

import java.time.LocalDate

/**
 * The student's settings. Defaults are the values DataJson.decode falls back to; the term starts
 * on this week's Monday.
 */
data class Settings(
    val termStart: LocalDate = LocalDate.now().monday(),
    val termName: String = "我的学期",
    val reminders: Boolean = false,
    val reminderMinutes: Int = 10,
    val customTheme: Boolean = false,
    val customAccent: String = "#245C9B",
    val customSurface: String = "#245C9B",
    val customIcon: String? = null,
    val liquidGlass: Boolean = true,
    val appBackgroundUri: String? = null,
    val appBackgroundBlur: Float = 0.25f,
    val appBackgroundTone: Float = 0f,
    val cardBlur: Float = 0.25f,
    val cardTone: Float = 0f,
    val courseBlur: Float = 0.25f,
    val courseTone: Float = 0f,
    val courseText: String = "auto",
    val hideEmptyWeekends: Boolean = true,
    val visibleStart: Int = 420,
    val visibleEnd: Int = 1440,
    val themeMode: String = "system",
    val language: String = "zh",
    val skin: String = "forest",
    val dockStyle: String = "floating",
    val gridZoom: Float = 1f,
    val gridZoomX: Float = 1f,
    val gridZoomY: Float = 1f,
    val widgetOpacity: Float = 1f,
    val widgetStyle: WidgetStyle = WidgetStyle(),
    val widgetBackgroundMode: String = "solid",
    val widgetBackgroundUri: String? = null,
    val widgetBackgroundTone: Float = 0f,
    val widgetTextMode: String = "auto",
    val widgetImageLuminance: Float? = null,
    val widgetFrosted: Boolean = false,
    val widgetBlur: Float = 0f,
    val editAllWeeks: Boolean = false,
    val customUI: Boolean = false,
    val glassBackground: Boolean = true,
    // Blur and tone the glass in the current scope uses; not stored. They follow the card values
    // unless a scope such as CourseChrome puts in its own.
    val glassBlur: Float = cardBlur,
    val glassTone: Float = cardTone,
)

/** "#RRGGBB" as given, or null for anything else. */
fun validThemeHex(value: String): String? = value.takeIf { it.matches(Regex("#[0-9a-fA-F]{6}")) }
