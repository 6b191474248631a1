/*
 * Completes the barrier with Unit, so coroutines awaiting it resume.
 */
package app.valmeto.mobile

import kotlinx.coroutines.CompletableDeferred

internal fun releaseBarrier(barrier: CompletableDeferred<Unit>) {
    barrier.complete(Unit)
}
