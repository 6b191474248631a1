/*
 * Redraws the home-screen course widgets from the stored course data. update loads the data once,
 * copies its language setting into the shared flag and builds one RemoteViews per widget id. views
 * measures the widget and picks a layout from the occurrences that upcoming finds and the widget's
 * size. It then paints a background bitmap and padding, and fills in either the empty state or the
 * first occurrence through bind. The wide layout adds up to four later occurrences as borderless
 * strip rows, and a tap opens MainActivity with the first occurrence's course id and date.
 */
package app.valmeto.mobile

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.RemoteViews
import im.valmeto.shared.CoursePalette
import java.time.ZonedDateTime

/**
 * The course widgets. Each shows the class under way until it ends, otherwise the next one in the
 * coming 24 hours, with the rest of those 24 hours where the layout has room; with none, the empty
 * state. The layout follows the widget's size, the look the widget settings.
 */
open class BaseCourseWidget : AppWidgetProvider() {
    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) = update(context, manager, ids)

    /**
     * A resize redraws only that widget, so its layout choice follows the new size at once.
     */
    override fun onAppWidgetOptionsChanged(context: Context, manager: AppWidgetManager, id: Int, options: Bundle) =
        update(context, manager, intArrayOf(id))

    companion object {
        // Shown only in the empty state, in turn by day of the year.
        private val quotes = listOf("日程之外，也要记得照顾自己。", "给时间留一点空白，也是在认真生活。", "休息不是停下，是为下一次出发留力。")

        fun update(context: Context, manager: AppWidgetManager, ids: IntArray) {
            // One load serves every id in the call.
            val data = CourseStore(context).load()
            // The stored setting is copied into the shared language flag before any view is built.
            AppLanguage.english = data.settings.language == "en"
            ids.forEach { manager.updateAppWidget(it, views(context, manager, it, data)) }
        }

        /** The occurrences that have not ended and start within 24 hours, earliest first. */
        private fun upcoming(data: AppData, now: ZonedDateTime): List<Occurrence> =
            data.courses.flatMap { course -> course.dates(data.settings.termStart).map { Occurrence(course, it) } }
                .filter { it.endAt() > now && it.startAt() < now.plusHours(24) }
                .sortedBy { it.startAt() }

        private fun views(context: Context, manager: AppWidgetManager, id: Int, data: AppData): RemoteViews {
            val density = context.resources.displayMetrics.density
            // The launcher's size in dp, else the provider's minimum size.
            val options = manager.getAppWidgetOptions(id)
            val info = manager.getAppWidgetInfo(id)
            // A reported 0 counts as missing. The provider's minWidth is in pixels, so dividing by
            // density gives dp, e.g. 330 px at density 3 is 110 dp. With no provider info, 110 dp
            // is used.
            val width = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH).takeIf { it > 0 } ?: info?.let { (it.minWidth / density).toInt() } ?: 110
            val height = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT).takeIf { it > 0 } ?: info?.let { (it.minHeight / density).toInt() } ?: 110
            val now = ZonedDateTime.now()
            val occurrences = upcoming(data, now)
            // The order matters: the empty layout wins whatever the size, and any height under 100
            // dp is a strip even when wide. E.g. 300×80 dp gives the strip, 300×180 the wide
            // layout and 200×180 the course layout.
            val layout = when {
                occurrences.isEmpty() -> R.layout.widget_empty
                height < 100 -> R.layout.widget_strip
                width >= 250 -> R.layout.widget_wide
                else -> R.layout.widget_course
            }
            val settings = data.settings
            val views = RemoteViews(context.packageName, layout)
            val picture = WidgetMaterials.picture(context, settings)
            // The background is a bitmap drawn at the widget's pixel size, so it is drawn again on
            // every update and resize.
            views.setImageViewBitmap(R.id.widget_background, WidgetMaterials.surface(context, settings, picture, (width * density).toInt(), (height * density).toInt()))
            // The same ink colors every label, divider and agenda row: the light palette's ink
            // when WidgetMaterials allows dark text on this background, otherwise white.
            val ink = if (WidgetMaterials.darkText(settings, picture)) AppPalettes.light.ink else Color.WHITE
            val style = settings.widgetStyle.normalized()
            fun px(dp: Float) = (dp * density).toInt()
            // A strip keeps a line's height for its text.
            val room = if (layout == R.layout.widget_strip) (height - 24) / 2f else Float.MAX_VALUE
            views.setViewPadding(R.id.widget_root, px(style.left), px(minOf(style.top, room)), px(style.right), px(minOf(style.bottom, room)))
            val open = Intent(context, MainActivity::class.java)
            val first = occurrences.firstOrNull()
            if (first == null) {
                views.setTextViewText(R.id.widget_empty_label, localized("未来 24 小时没有课程，休息一下吧～"))
                // dayOfYear % 3 picks the quote, so day 100 shows the second one and the choice
                // changes once a day.
                views.setTextViewText(R.id.widget_empty_quote, localized(quotes[now.dayOfYear % quotes.size]))
                views.setTextColor(R.id.widget_empty_label, ink)
                views.setTextColor(R.id.widget_empty_quote, ink)
                views.setInt(R.id.widget_empty_divider, "setBackgroundColor", ink)
            } else {
                bind(views, first, ink)
                // upcoming keeps only occurrences that end after now, so one that has already
                // started is under way.
                views.setTextViewText(R.id.widget_label, localized(if (first.startAt() <= now) "正在上课" else "下一节"))
                views.setTextViewText(R.id.widget_hint, occurrences.getOrNull(1)?.let { localized("下一节 · ") + it.course.name } ?: localized("24小时内暂无其他课程"))
                views.setTextColor(R.id.widget_label, ink)
                views.setTextColor(R.id.widget_hint, ink)
                if (layout == R.layout.widget_wide) {
                    views.removeAllViews(R.id.widget_agenda)
                    // Each later class is a row in the strip layout, without its own background.
                    occurrences.drop(1).take(4).forEach {
                        val row = RemoteViews(context.packageName, R.layout.widget_strip)
                        // Hiding the row's own background image leaves the wide widget's
                        // background behind the agenda.
                        row.setViewVisibility(R.id.widget_background, View.GONE)
                        row.setViewPadding(R.id.widget_root, 0, px(4f), 0, px(4f))
                        bind(row, it, ink)
                        views.addView(R.id.widget_agenda, row)
                    }
                }
                // Only a widget with an occurrence carries these extras; the empty state opens
                // MainActivity without them.
                open.putExtra("courseId", first.course.id).putExtra("date", first.date.toString())
            }
            // Using the widget id as the request code keeps each widget's PendingIntent apart.
            // Extras don't distinguish PendingIntents, so with one shared code FLAG_UPDATE_CURRENT
            // would give every widget the extras of the last one drawn.
            views.setOnClickPendingIntent(R.id.widget_root, PendingIntent.getActivity(context, id, open, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
            return views
        }

        /** A class's name, time, place and color. */
        private fun bind(views: RemoteViews, occurrence: Occurrence, ink: Int) {
            val course = occurrence.course
            views.setTextViewText(R.id.widget_title, course.name)
            views.setTextViewText(R.id.widget_time, "${timeText(course.start)}–${timeText(course.end)}")
            // A blank place shows the placeholder text instead.
            views.setTextViewText(R.id.widget_place, course.place.ifBlank { localized("未填地址") })
            listOf(R.id.widget_title, R.id.widget_time, R.id.widget_place).forEach { views.setTextColor(it, ink) }
            // OR-ing in 0xFF000000 forces full alpha, so a palette color without alpha still shows
            // opaque.
            views.setInt(R.id.widget_color_tag, "setBackgroundColor", CoursePalette.color(course.color) or 0xFF000000.toInt())
        }
    }
}
