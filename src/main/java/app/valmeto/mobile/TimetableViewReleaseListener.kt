/*
 * Completes a drag once its release animation ends. It clears the view's landing state, reports
 * that dragging stopped and redraws. Unless the animation was cancelled, it then deletes the
 * course or drops it at the destination. Android calls onAnimationCancel before onAnimationEnd, so
 * the flag is already set when the end handler reads it.
 */
package app.valmeto.mobile

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.HapticFeedbackConstants
import java.time.LocalDate

class TimetableViewReleaseListener(
    private val view: TimetableView,
    private val deleting: Boolean,
    private val drag: TimetableView.Drag,
    private val destination: Pair<LocalDate, Int>?
) : AnimatorListenerAdapter() {
    private var cancelled = false

    override fun onAnimationCancel(animation: Animator) {
        cancelled = true
    }

    /**
     * Cleanup runs whether the animation finished or was cancelled.
     */
    override fun onAnimationEnd(animation: Animator) {
        view.landing = null
        view.landingAnimator = null
        view.onDragStateChange(false)
        view.invalidate()
        if (!cancelled) {
            if (deleting) {
                view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                // Deletion is skipped when drag.fresh is set.
                if (!drag.fresh) view.onDelete(drag.course, drag.originalDate)
            } else destination?.let {
                view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                view.onDrop(
                    drag.course,
                    drag.originalDate,
                    it.first,
                    it.second,
                    drag.fresh
                )
            }
        }
    }
}
