package ai.belmetor.core.diagnostics

/**
 * Sugar over [DiagnosticsRecorder.reportException]: joins `area` and `operation` into the
 * context `"$area-$operation"`.
 */
internal fun DiagnosticsRecorder.reportException(
    throwable: Throwable,
    area: String,
    operation: String,
    @DiagnosticPriority priority: Int = DiagnosticPriority.NORMAL,
) = reportException(throwable, "$area-$operation", priority)
