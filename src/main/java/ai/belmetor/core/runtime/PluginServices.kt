package ai.belmetor.core.runtime

import ai.belmetor.core.diagnostics.DiagnosticsRecorder
import ai.belmetor.core.platform.Clock
import ai.belmetor.core.sdklogger.ILogger
import java.io.File

/**
 * Bundle of services made available to plugins.
 */
public class PluginServices(
    public val clock: Clock,
    public val logger: ILogger,
    public val diagnostics: DiagnosticsRecorder,
    public val baseDir: File,
    public val uncaughtExceptionBinder: UncaughtExceptionBinder,
)
