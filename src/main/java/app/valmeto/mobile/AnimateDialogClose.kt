/*
 * Runs a spring animation of progress to 1, but only after three waits: the glass frame turning
 * non-null (at most 400 ms), two rendered frames, and a finished 1x1 PixelCopy of the dialog
 * window (at most 1 s). A timed-out wait is given up without an error, so the animation still runs
 * unless closing is set.
 */
package app.valmeto.mobile

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.View
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.window.DialogWindowProvider
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.first

internal suspend fun animateDialogClose(
    dialogView: View,
    progress: Animatable<Float, AnimationVector1D>,
    frame: State<WindowGlassFrame?>,
    closing: MutableState<Boolean>,
) {
    // Wait up to 400 ms for the glass frame to become available.
    withTimeoutOrNull(400) {
        // snapshotFlow re-reads frame.value after each snapshot change, and first suspends until a
        // non-null value appears; on timeout withTimeoutOrNull returns null instead of throwing.
        snapshotFlow { frame.value }.first { it != null }
    }
    // Let two frames pass.
    withFrameNanos { }
    withFrameNanos { }

    // PixelCopy.request is asynchronous; wait for its callback (a 1x1 copy
    // of the window surface) before animating.
    val window = (dialogView.parent as? DialogWindowProvider)?.window
    // If the view's parent is not a DialogWindowProvider, the copy wait is skipped.
    window?.let { w ->
        withTimeoutOrNull(1_000) {
            val bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
            suspendCancellableCoroutine<Unit> { continuation ->
                try {
                    PixelCopy.request(w, bitmap, { _ ->
                        bitmap.recycle()
                        if (continuation.isActive) continuation.resume(Unit)
                    }, Handler(Looper.getMainLooper()))
                } catch (e: Throwable) {
                    // A copy that fails to start also resumes, so errors only skip the wait;
                    // isActive prevents resuming a continuation the timeout already cancelled.
                    bitmap.recycle()
                    if (continuation.isActive) continuation.resume(Unit)
                }
            }
        }
    }

    // closing is read only after every wait, so a close set in the meantime prevents the
    // animation.
    if (!closing.value) {
        progress.animateTo(1f, spring(0.72f, 310f, 0.0001f))
    }
}
