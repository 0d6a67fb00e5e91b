/*
 * Static entry for the SDK's own non-fatal reports, handing them on to a DiagnosticsRecorder.
 */
package ai.belmetor.library.diagnostics

import ai.belmetor.core.diagnostics.DiagnosticsRecorder
import ai.belmetor.core.diagnostics.LogDiagnosticsRecorder
import ai.belmetor.library.util.BelmetorSDKLogger

object IBGDiagnostics {
    /**
     * The recorder reports are handed on to; it writes them to the SDK logger.
     */
    private val recorder: DiagnosticsRecorder = LogDiagnosticsRecorder(BelmetorSDKLogger.logger)

    /**
     * Reports [throwable] with [message] as its context.
     */
    @JvmStatic
    fun reportNonFatal(throwable: Throwable, message: String) {
        recorder.reportException(throwable, message)
    }
}
