/*
 * Records the SDK's own diagnostics: event counts, exceptions with optional context and priority,
 * and named traces.
 */
package ai.belmetor.core.diagnostics

/**
 * Records diagnostic events, exceptions and traces of the SDK itself.
 */
public interface DiagnosticsRecorder {
    /**
     * Logs an event under key with count, which defaults to 1.
     */
    fun logEvent(key: String, count: Int = 1)

    /** Like [logEvent], but logs immediately. */
    fun logEventImmediately(key: String, count: Int = 1)

    /**
     * The area/operation extension fills context as "area-operation"; priority defaults to NORMAL.
     */
    fun reportException(
        throwable: Throwable,
        context: String? = null,
        @DiagnosticPriority priority: Int = DiagnosticPriority.NORMAL,
    )

    /** Like [reportException], but reports immediately. */
    fun reportExceptionImmediately(
        throwable: Throwable,
        context: String? = null,
        @DiagnosticPriority priority: Int = DiagnosticPriority.NORMAL,
    )

    /** Starts a diagnostic trace named [name]. */
    fun startTrace(name: String): DiagnosticTrace
}
