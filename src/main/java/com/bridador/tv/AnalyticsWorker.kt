/*
 * Runs analytics actions one at a time on a single background daemon thread, so callers never wait
 * on them or see their exceptions.
 */
package com.bridador.tv

import android.os.Process
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class AnalyticsWorker(capacity: Int = 128) : AutoCloseable {
    private val executor = ThreadPoolExecutor(
        1,
        1,
        30L,
        TimeUnit.SECONDS,
        ArrayBlockingQueue(capacity),
        ThreadFactory { runnable ->
            Thread(
                {
                    runCatching {
                        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
                    }
                    runnable.run()
                },
                "Bridador-analytics"
            ).apply { isDaemon = true }
        },
        ThreadPoolExecutor.DiscardPolicy()
    ).apply {
        // Lets the lone thread exit after 30 idle seconds; the next offer starts a new one.
        allowCoreThreadTimeOut(true)
    }

    fun offer(action: () -> Unit) {
        // When the queue of capacity entries is full, or after close, DiscardPolicy silently drops
        // the action.
        executor.execute {
            // Analytics failures must never affect the caller.
            try {
                action()
            } catch (e: Exception) {
            } catch (e: LinkageError) {
            }
        }
    }

    override fun close() {
        // Discards queued actions and interrupts the running one.
        executor.shutdownNow()
    }
}
