/*
 * Draws one week of the timetable from a TimetableRenderLayout and handles its touches. bind
 * stores the layout, palette and edit flag and calls place, which turns each lane and each day's
 * first deadline into screen rectangles; onDraw paints from those lists and taps are tested
 * against them, so place must run again whenever the layout or the view size changes. Touches go
 * through a GestureDetector until a long press creates a drag; from then on onTouchEvent moves the
 * carried rectangle itself, and release animates it to a free slot, back, or into the delete zone
 * before TimetableViewReleaseListener takes over.
 */
package app.valmeto.mobile

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.view.GestureDetector
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import java.time.LocalDate
import kotlin.math.roundToInt

/**
 * The week grid: a column per visible day, the time range from top to bottom, overlapping courses
 * side by side in their lanes and each day's deadlines under its date. In edit mode a long press
 * lifts a course, or a new one from the + at the bottom, which turns into the delete zone while a
 * course is carried; releasing lands it on a free slot or deletes it.
 */
class TimetableView(context: Context) : View(context) {
    /** A course carried from [originalDate]; a [fresh] one came from + and is not stored yet. */
    class Drag(val course: Course, val originalDate: LocalDate, val fresh: Boolean, val rect: RectF, val grabX: Float, val grabY: Float)

    /**
     * Cache key for a text layout: the same text at the same width and colour reuses one
     * StaticLayout.
     */
    data class LabelKey(val text: String, val width: Int, val color: Int)

    class LabelLayout(val layout: StaticLayout)

    /**
     * Receives the tapped course with the date of that occurrence.
     */
    var onTap: (Course, LocalDate) -> Unit = { _, _ -> }
    var onDeadline: (Deadline) -> Unit = {}
    /** A long press outside edit mode. */
    var onLocked: () -> Unit = {}
    var onPlus: () -> Unit = {}
    var onDragStateChange: (Boolean) -> Unit = {}
    var onDelete: (Course, LocalDate) -> Unit = { _, _ -> }
    var onDrop: (Course, LocalDate, LocalDate, Int, Boolean) -> Unit = { _, _, _, _, _ -> }
    /** Where a released course is drawn while it lands. */
    var landing: RectF? = null
    /**
     * Runs the 200 ms landing; its fraction also lowers the shadow of the landing course.
     */
    var landingAnimator: ValueAnimator? = null

    /**
     * Null until bind is called; placing and drawing do nothing before then.
     */
    private var layout: TimetableRenderLayout? = null
    private var palette = AppPalettes.light
    private var editing = false
    /** Each course occurrence with its rectangle, as last laid out. */
    internal val placed = mutableListOf<Pair<TimetableLane, RectF>>()
    /**
     * Only the first deadline of each day gets a rectangle, so only it can be tapped.
     */
    private val deadlineRects = mutableListOf<Pair<Deadline, RectF>>()
    /**
     * Non-null while a course follows the finger; onTouchEvent then bypasses the gesture detector.
     */
    private var drag: Drag? = null
    /**
     * The last released drag, drawn at landing while that is set.
     */
    private var landed: Drag? = null
    private val labels = TimetableViewLabelLayouts()
    private val density = resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val shadow = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * 11 dp text for hour labels, dates and course labels; label copies this paint for each
     * colour.
     */
    private val text = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 11 * density }

    private val gutter get() = 36 * density
    /**
     * A day with deadlines needs the extra 20 dp for the deadline strip drawn from 40 to 58 dp.
     */
    private val top get() = if (layout?.deadlines?.any { it.isNotEmpty() } == true) 60 * density else 40 * density
    /**
     * Edit mode keeps the lowest 60 dp free for the + button.
     */
    private val bottom get() = height - if (editing) 60 * density else 4 * density
    private val columnWidth get() = (width - gutter) / (layout?.dayCount ?: 7)
    /**
     * A 48 dp square centred horizontally, 6 dp above the bottom edge.
     */
    private val plus get() = RectF(width / 2f - 24 * density, height - 54 * density, width / 2f + 24 * density, height - 6 * density)

    /**
     * Maps a minute linearly between top and bottom; coerceAtLeast(1) avoids dividing by zero for
     * an empty range. With range 480..1200, top 40 and bottom 760, minute 840 lands at 40 + 720 ×
     * 360 / 720 = 400.
     */
    private fun y(l: TimetableRenderLayout, minute: Int) =
        top + (bottom - top) * (minute - l.timeRange.first) / (l.timeRange.last - l.timeRange.first).coerceAtLeast(1)

    /**
     * The inverse of y, used to read the start minute from the top edge of a carried course.
     */
    private fun minuteAt(l: TimetableRenderLayout, y: Float) =
        l.timeRange.first + (y - top) / (bottom - top) * (l.timeRange.last - l.timeRange.first)

    fun bind(layout: TimetableRenderLayout, palette: AppPalette, editing: Boolean) {
        this.layout = layout
        this.palette = palette
        this.editing = editing
        place()
        invalidate()
    }

    /**
     * Rectangles depend on width and height, so they are recomputed on every resize.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) = place()

    private fun place() {
        val l = layout ?: return
        placed.clear()
        deadlineRects.clear()
        // Both lists are emptied before this check, so an unmeasured view has nothing to draw or
        // hit.
        if (width == 0) return
        val cw = columnWidth
        for (lane in l.lanes) {
            // Each day column is split evenly into laneCount lanes: with a 100 px column, day 3
            // and lane 1 of 2 start at gutter + 200 + 50. The rectangle is then inset by 1 dp on
            // each side.
            val left = gutter + cw * (lane.day - 1) + cw * lane.lane / lane.laneCount
            placed += lane to RectF(left + density, y(l, lane.course.start), left + cw / lane.laneCount - density, y(l, lane.course.end))
        }
        l.deadlines.take(l.dayCount).forEachIndexed { day, list ->
            list.firstOrNull()?.let { deadlineRects += it to RectF(gutter + cw * day + 2 * density, 40 * density, gutter + cw * (day + 1) - 2 * density, 58 * density) }
        }
    }

    override fun onDraw(canvas: Canvas) {
        val l = layout ?: return
        val cw = columnWidth
        paint.color = palette.line
        paint.strokeWidth = 1f
        text.color = palette.muted
        // Starts at the first whole hour at or after the range start: 485 gives (485 + 59) / 60 ×
        // 60 = 540.
        for (minute in (l.timeRange.first + 59) / 60 * 60..l.timeRange.last step 60) {
            val y = y(l, minute)
            canvas.drawLine(gutter, y, width.toFloat(), y, paint)
            canvas.drawText(timeText(minute), 2 * density, y + 4 * density, text)
        }
        text.textAlign = Paint.Align.CENTER
        for (day in 0 until l.dayCount) {
            val date = l.dates[day]
            val x = gutter + cw * (day + 0.5f)
            // A deadline marks its whole day, not a time.
            if (l.deadlines[day].isNotEmpty()) {
                // Keeps the danger colour's RGB but sets its alpha to 0x14, a faint tint.
                paint.color = palette.danger and 0x00FFFFFF or 0x14000000
                canvas.drawRect(gutter + cw * day, 0f, gutter + cw * (day + 1), bottom, paint)
            }
            text.color = if (date == LocalDate.now()) palette.brand else palette.ink
            // dayOfWeek runs from 1 for Monday to 7 for Sunday, indexing the seven characters.
            canvas.drawText("周" + "一二三四五六日"[date.dayOfWeek.value - 1], x, 16 * density, text)
            text.color = palette.muted
            canvas.drawText("${date.monthValue}/${date.dayOfMonth}", x, 32 * density, text)
        }
        text.textAlign = Paint.Align.LEFT
        for ((deadline, r) in deadlineRects) {
            paint.color = palette.danger
            canvas.drawRoundRect(r, 6 * density, 6 * density, paint)
            label(canvas, deadline.title, r, Color.WHITE, 1)
        }
        // A released course still counts as carried until its landing ends.
        val carried = drag ?: landed.takeIf { landing != null }
        for ((lane, r) in placed) {
            // Hides only the carried occurrence, matched by id and original date, so the same
            // course on other days stays drawn.
            if (carried != null && !carried.fresh && carried.course.id == lane.course.id && carried.originalDate == lane.date) continue
            drawCourse(canvas, lane.course, r, 0f)
        }
        if (editing) {
            // While a course is carried, + is the delete zone.
            paint.color = if (carried != null) palette.danger else palette.brand
            val p = plus
            canvas.drawOval(p, paint)
            paint.color = Color.WHITE
            paint.strokeWidth = 3 * density
            val arm = 9 * density
            if (carried != null) {
                canvas.drawLine(p.centerX() - arm, p.centerY() - arm, p.centerX() + arm, p.centerY() + arm, paint)
                canvas.drawLine(p.centerX() - arm, p.centerY() + arm, p.centerX() + arm, p.centerY() - arm, paint)
            } else {
                canvas.drawLine(p.centerX() - arm, p.centerY(), p.centerX() + arm, p.centerY(), paint)
                canvas.drawLine(p.centerX(), p.centerY() - arm, p.centerX(), p.centerY() + arm, paint)
            }
        }
        // Drawn last so the carried course sits above every other, at full lift.
        drag?.let { drawCourse(canvas, it.course, it.rect, 1f) }
        // The lift falls from 1 to 0 as the landing runs; without an animator it is 0.
        landing?.let { r -> landed?.let { drawCourse(canvas, it.course, r, 1f - (landingAnimator?.animatedFraction ?: 1f)) } }
    }

    private fun drawCourse(canvas: Canvas, course: Course, r: RectF, lift: Float) {
        val radius = 8 * density
        drawCourseShadow(canvas, r, radius, density, lift, shadow)
        // mod keeps the index in range even for a negative colour value.
        val fill = palette.fills[course.color.mod(palette.fills.size)]
        paint.color = fill
        canvas.drawRoundRect(r, radius, radius, paint)
        // Light fills get the palette's ink, darker ones white text.
        val ink = if (Color.luminance(fill) > 0.6f) palette.ink else Color.WHITE
        label(canvas, listOf(course.name, course.place).filter { it.isNotBlank() }.joinToString("\n"), r, ink, 6)
    }

    private fun label(canvas: Canvas, value: String, r: RectF, color: Int, lines: Int) {
        // 3 dp padding on each side, and at least 1 px so the layout gets a positive width.
        val w = (r.width() - 6 * density).toInt().coerceAtLeast(1)
        val layout = labels.getOrPut(LabelKey(value, w, color)) {
            // A copy of text, so setting its colour leaves the shared paint alone.
            val paint = TextPaint(text).apply { this.color = color }
            LabelLayout(StaticLayout.Builder.obtain(value, 0, value.length, paint, w).setMaxLines(lines).setEllipsize(TextUtils.TruncateAt.END).build())
        }.layout
        canvas.save()
        // Clipping keeps the text inside the card even when its lines are taller than the
        // rectangle.
        canvas.clipRect(r)
        canvas.translate(r.left + 3 * density, r.top + 3 * density)
        layout.draw(canvas)
        canvas.restore()
    }

    /**
     * When rectangles overlap, the one placed last wins.
     */
    private fun hit(e: MotionEvent) = placed.lastOrNull { it.second.contains(e.x, e.y) }

    private val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        // Touches that miss every course go on to the page, so it scrolls.
        override fun onDown(e: MotionEvent) =
            hit(e) != null || deadlineRects.any { it.second.contains(e.x, e.y) } || editing && plus.contains(e.x, e.y)

        override fun onSingleTapUp(e: MotionEvent): Boolean {
            // Deadlines are checked before the + button and courses.
            deadlineRects.firstOrNull { it.second.contains(e.x, e.y) }?.let { onDeadline(it.first); return true }
            if (editing && plus.contains(e.x, e.y)) onPlus() else hit(e)?.let { onTap(it.first.course, it.first.date) }
            return true
        }

        // Outside edit mode a long press on a course only reports onLocked; on empty space it does
        // nothing.
        override fun onLongPress(e: MotionEvent) {
            val l = layout ?: return
            val hit = hit(e)
            if (!editing) {
                if (hit != null) onLocked()
                return
            }
            // A new course from + is centred under the finger, its height taken from its default
            // duration, and dated by the layout's week.
            drag = if (plus.contains(e.x, e.y)) {
                val course = Course()
                val half = (y(l, l.timeRange.first + course.duration) - top) / 2
                Drag(course, l.week, true, RectF(e.x - columnWidth / 2, e.y - half, e.x + columnWidth / 2, e.y + half), columnWidth / 2, half)
            } else if (hit != null) {
                // An existing course keeps the finger's offset inside it; the rectangle is copied
                // so moving it leaves placed untouched.
                Drag(hit.first.course, hit.first.date, false, RectF(hit.second), e.x - hit.second.left, e.y - hit.second.top)
            } else return
            // Stops the scrolling parent from taking the following moves.
            parent?.requestDisallowInterceptTouchEvent(true)
            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
            onDragStateChange(true)
            invalidate()
        }
    })

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val d = drag ?: return gestures.onTouchEvent(event)
        when (event.actionMasked) {
            // Subtracting the grab offset keeps the same point of the course under the finger.
            MotionEvent.ACTION_MOVE -> d.rect.offsetTo(event.x - d.grabX, event.y - d.grabY)
            // Lifting over + deletes; a cancelled gesture never deletes and otherwise lands like a
            // normal release.
            MotionEvent.ACTION_UP -> release(d, plus.contains(event.x, event.y))
            MotionEvent.ACTION_CANCEL -> release(d, false)
        }
        invalidate()
        return true
    }

    /** Lands the carried course on its slot, in the delete zone, or back where it came from. */
    private fun release(d: Drag, deleting: Boolean) {
        // Cleared first, so the course is no longer drawn at the finger even when there is no
        // layout.
        drag = null
        val l = layout ?: return
        val destination = if (deleting) null else slot(l, d)
        val target = when {
            // A deleted course, or a new one with no free slot, moves into the + button; an
            // existing one with no slot goes back to its placed rectangle, or stays where it was
            // released if that is gone.
            deleting || destination == null && d.fresh -> RectF(plus)
            // Keeps the course's size and moves it to the destination column and start minute.
            destination != null -> RectF(d.rect).apply { offsetTo(gutter + columnWidth * l.dates.indexOf(destination.first), y(l, destination.second)) }
            else -> placed.firstOrNull { it.first.course.id == d.course.id && it.first.date == d.originalDate }?.second ?: RectF(d.rect)
        }
        val from = RectF(d.rect)
        landed = d
        landing = RectF(from)
        landingAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 200
            addUpdateListener {
                val f = it.animatedFraction
                // Each edge moves linearly from the release rectangle to the target.
                landing?.set(from.left + (target.left - from.left) * f, from.top + (target.top - from.top) * f, from.right + (target.right - from.right) * f, from.bottom + (target.bottom - from.bottom) * f)
                invalidate()
            }
            // The listener is given whether this was a delete, the drag and the chosen slot, and
            // handles what follows the landing.
            addListener(TimetableViewReleaseListener(this@TimetableView, deleting, d, destination))
            start()
        }
    }

    /** The day and start minute under the carried course when that time is free, else null. */
    private fun slot(l: TimetableRenderLayout, d: Drag): Pair<LocalDate, Int>? {
        val x = d.rect.centerX()
        // The day comes from the carried course's centre; x < gutter is checked because toInt
        // truncates small negatives to day 0.
        val day = ((x - gutter) / columnWidth).toInt()
        if (x < gutter || day >= l.dayCount) return null
        val date = l.dates[day]
        // Snaps to 5 minutes: 612.4 / 5 = 122.48, rounded to 122, gives 610.
        val start = (minuteAt(l, d.rect.top) / 5).roundToInt() * 5
        val end = start + d.course.duration
        // A time outside the day, or the unchanged position of an existing course, yields null, so
        // such a drop goes back.
        if (start < 0 || end > 1440 || !d.fresh && date == d.originalDate && start == d.course.start) return null
        // Intervals are half-open, so a course ending at 690 does not block a start at 690; the
        // carried occurrence itself is ignored.
        val free = placed.none { (lane, _) ->
            lane.date == date && !(lane.course.id == d.course.id && lane.date == d.originalDate) && lane.course.start < end && start < lane.course.end
        }
        return if (free) date to start else null
    }
}
