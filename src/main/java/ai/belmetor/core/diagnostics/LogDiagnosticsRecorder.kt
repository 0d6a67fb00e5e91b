package ai.belmetor.core.diagnostics

import ai.belmetor.core.sdklogger.ILogger
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * [DiagnosticsRecorder] that counts events per key and writes events, exceptions and trace
 * durations to an [ILogger]; the immediate variants behave like the plain ones.
 */
public class LogDiagnosticsRecorder(
    private val logger: ILogger,
    private val nanoTime: () -> Long = System::nanoTime,
) : DiagnosticsRecorder {
    private val counts = ConcurrentHashMap<String, AtomicInteger>()

    /** The count logged so far under [key]. */
    public fun count(key: String): Int = counts[key]?.get() ?: 0

    override fun logEvent(key: String, count: Int) {
        val total = counts.getOrPut(key) { AtomicInteger() }.addAndGet(count)
        logger.d(TAG, "event $key +$count (total $total)")
    }

    override fun logEventImmediately(key: String, count: Int) = logEvent(key, count)

    override fun reportException(throwable: Throwable, context: String?, priority: Int) {
        logger.e(TAG, "exception${context?.let { " in $it" }.orEmpty()} (priority $priority)", throwable)
    }

    override fun reportExceptionImmediately(throwable: Throwable, context: String?, priority: Int) =
        reportException(throwable, context, priority)

    override fun startTrace(name: String): DiagnosticTrace {
        val startedAt = nanoTime()
        return DiagnosticTrace { logger.d(TAG, "trace $name took ${(nanoTime() - startedAt) / 1_000_000} ms") }
    }

    private companion object {
        const val TAG = "LCQ-Diagnostics"
    }
}
