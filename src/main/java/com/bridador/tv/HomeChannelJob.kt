/*
 * Runs HomeChannel.refresh for each scheduled job in a coroutine on the main thread. Each
 * coroutine is stored by job id so a stop request can cancel it.
 */
package com.bridador.tv

import android.app.job.JobParameters
import android.app.job.JobService
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

class HomeChannelJob : JobService() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val jobs = mutableMapOf<Int, Job>()

    override fun onStartJob(params: JobParameters): Boolean {
        jobs[params.jobId] = scope.launch {
            var retry = true
            // Cancellation is rethrown so a stopped job skips jobFinished; any other failure
            // leaves retry true and asks the scheduler to reschedule.
            try { HomeChannel.refresh(applicationContext); retry = false } catch (e: CancellationException) { throw e } catch (e: Exception) { Log.w("HomeChannel", "Launcher refresh failed; retaining previous cards", e) }
            jobs.remove(params.jobId); jobFinished(params, retry)
        }
        // Returning true tells the scheduler the work continues until jobFinished.
        return true
    }
    /**
     * Returning true asks the scheduler to reschedule the stopped job.
     */
    override fun onStopJob(params: JobParameters): Boolean { jobs.remove(params.jobId)?.cancel(); return true }
    override fun onDestroy() { scope.cancel(); super.onDestroy() }
}
