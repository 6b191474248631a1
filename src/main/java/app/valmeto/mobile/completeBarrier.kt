/*
 * Completes the barrier with Unit; a second call leaves it unchanged.
 */
package app.valmeto.mobile

import kotlinx.coroutines.CompletableDeferred

internal fun completeBarrier(barrier: CompletableDeferred<Unit>) {
    barrier.complete(Unit)
}
