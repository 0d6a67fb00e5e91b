package ai.belmetor.core.diagnostics

/**
 * A running diagnostic trace started by [DiagnosticsRecorder.startTrace]; [end] closes it.
 */
public fun interface DiagnosticTrace {
    /** Ends the trace. */
    public fun end()
}
