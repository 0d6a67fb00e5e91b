/*
 * Adds keyed execute and submit overloads to ExecutorService and gives it a blocking close, which
 * stops new work, waits for running tasks and restores the caller's interrupt flag afterwards.
 */
package ai.belmetor.library.util.threading

import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.ForkJoinPool
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit

internal interface OrderedExecutorService : ExecutorService, AutoCloseable {
    override fun close() {
        // The shared common pool is never shut down here, and an already terminated executor needs
        // no waiting.
        if (this === ForkJoinPool.commonPool()) return
        if (isTerminated) return
        // shutdown lets already queued tasks run to completion while refusing new ones.
        shutdown()

        var interrupted = false
        var terminated = false
        // Waits in one-day slices until termination, so close only returns once all tasks have
        // finished.
        while (!terminated) {
            try {
                // On the first interruption, force a shutdown; the interrupt flag is restored once terminated.
                terminated = awaitTermination(/*timeout=*/ 1L, TimeUnit.DAYS)
            } catch (e: InterruptedException) {
                // Later interruptions do nothing further, since shutdownNow has already been
                // requested.
                if (!interrupted) {
                    shutdownNow()
                    interrupted = true
                }
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt()
        }
    }

    fun execute(key: String?, runnable: Runnable)

    fun <V : Any?> submit(key: String?, callable: Callable<V>): Future<V>
}
