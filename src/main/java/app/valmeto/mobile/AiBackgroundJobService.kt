/*
 * Runs AiBackgroundWork on an IO coroutine for each scheduled job and reports the result to the
 * scheduler. activeParams holds the job currently owned. Each finishing path clears it and calls
 * jobFinished only if it still matches, so a stopped or replaced job is never reported twice.
 * onStopJob clears it, cancels the coroutine and asks for a reschedule. onDestroy cancels the
 * whole scope.
 */
package app.valmeto.mobile

import android.app.job.JobParameters
import android.app.job.JobService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class AiBackgroundJobService : JobService() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null
    private var activeParams: JobParameters? = null

    /**
     * Returning true tells the scheduler that the work continues asynchronously until jobFinished
     * is called.
     */
    override fun onStartJob(params: JobParameters): Boolean {
        activeParams = params
        job = scope.launch {
            val finished = try {
                AiBackgroundWork.run(this@AiBackgroundJobService)
            } catch (exception: Exception) {
                // Ordinary exceptions request a retry. Cancellation from onStopJob also lands
                // here, but activeParams is already null then, so nothing is reported.
                if (activeParams == params) {
                    activeParams = null
                    jobFinished(params, true)
                }
                return@launch
            } catch (throwable: Throwable) {
                if (activeParams == params) {
                    activeParams = null
                    jobFinished(params, false)
                }
                throw throwable
            }
            if (activeParams == params) {
                activeParams = null
                // Rescheduled, with the scheduler's back-off, while a task waits for a retry.
                jobFinished(params, !finished)
            }
        }
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        activeParams = null
        job?.cancel(); return true
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }
}
