/*
 * Hosts crash-reporting delegates and drives their lifecycle from the single enabled flag produced
 * by the configurator. start resolves the config once and, if enabled, opens a tombstones writer
 * from the factory and hands it to each delegate's start. reconfigure re-resolves and compares the
 * flag before and after, starting or stopping delegates only when it changes and otherwise
 * forwarding reconfigure while enabled. The plugin owns the writer: it opens it before delegates
 * start and closes it after they shut down. Every public method catches Throwable, logs a warning
 * and reports to diagnostics instead of propagating.
 */
package ai.belmetor.crashv2

import ai.belmetor.core.config.Configurator
import ai.belmetor.core.config.ResolvedConfig
import ai.belmetor.core.diagnostics.DiagnosticsRecorder
import ai.belmetor.core.diagnostics.reportException
import ai.belmetor.core.runtime.Plugin
import ai.belmetor.core.runtime.PluginServices
import ai.belmetor.core.sdklogger.ILogger
import ai.belmetor.core.sdklogger.info
import ai.belmetor.core.sdklogger.warn
import ai.belmetor.crashv2.Constants.LOG_TAG
import ai.belmetor.crashv2.jvm.JvmFatalCrashDelegate
import ai.belmetor.crashv2.postmortem.TombstonesVault
import ai.belmetor.crashv2.postmortem.TombstonesWriter
import java.io.File

class CrashesPlugin internal constructor(
    private val delegates: List<PluginDelegate>,
    private val logger: ILogger,
    private val diagnostics: DiagnosticsRecorder,
    private val baseDir: File,
    private val masterConfigurator: Configurator<CrashReportingConfig> = CrashReportingConfigurator(),
    private val tombstonesVaultFactory: TombstonesVault.Factory? = null,
) : Plugin {
    /**
     * Non-null only between an enable (start or reconfigure) and the next disable or shutdown;
     * every delegate receives this same instance.
     */
    private var tombstonesVault: TombstonesWriter? = null

    // Falls back to the default factory when none is injected.
    private val vaultFactory: TombstonesVault.Factory =
        tombstonesVaultFactory ?: TombstonesVault.DefaultFactory(diagnostics)

    /**
     * Runs [action] on each delegate with per-delegate error isolation: a failing delegate
     * is logged and reported to diagnostics, and the remaining delegates still run.
     */
    private fun cascade(priority: Int = 0, action: (PluginDelegate) -> Unit) {
        delegates.forEach { delegate ->
            try {
                action(delegate)
            } catch (e: Throwable) {
                // simpleName is null for anonymous classes, hence the fallback label.
                warn(logger, LOG_TAG, LOG_AREA, "Delegate ${delegate::class.simpleName ?: "UnknownDelegate"} failed")
                // The priority is forwarded to diagnostics; start cascades pass 1, the other
                // cascades use the default 0.
                diagnostics.reportException(e, LOG_AREA, "cascade", priority)
            }
        }
    }

    /**
     * Re-resolve the crash-reporting config. When the effective enabled flag changes:
     * - Transitioning to enabled: open the tombstones vault and call [PluginDelegate.start] on all delegates.
     * - Transitioning to disabled: call [PluginDelegate.shutdown] on all delegates and close the vault.
     * - No change while enabled: call [PluginDelegate.reconfigure] only.
     *
     * Never throws.
     */
    override fun reconfigure(resolvedConfig: ResolvedConfig) {
        try {
            // Captured before resolve so a flag change can be detected; for example, true before
            // and false after takes the shutdown branch.
            val previous = masterConfigurator.current
            masterConfigurator.resolve(resolvedConfig)
            val current = masterConfigurator.current
            if (previous.effectiveEnabled != current.effectiveEnabled) {
                val transitionTrace = diagnostics.startTrace("phx-crashes-plugin-reconfigure")
                try {
                    if (current.effectiveEnabled) {
                        // Opened before the cascade because each delegate's start receives it.
                        val opened = vaultFactory.forWrite(baseDir)
                        tombstonesVault = opened
                        cascade(priority = 1) { it.start(resolvedConfig, opened) }
                    } else {
                        // Delegates stop first, so none is still using the writer when it is
                        // closed.
                        cascade { it.shutdown() }
                        tombstonesVault?.close()
                        tombstonesVault = null
                    }
                } finally {
                    transitionTrace.end()
                }
                info(logger, LOG_TAG, LOG_AREA, "Plugin reconfigured (effectiveEnabled=${current.effectiveEnabled})")
            } else if (current.effectiveEnabled) {
                // The flag is unchanged and true, so delegates keep running and only re-read
                // config; unchanged and false does nothing.
                cascade { it.reconfigure(resolvedConfig) }
            }
        } catch (e: Throwable) {
            warn(logger, LOG_TAG, LOG_AREA, "CrashesPlugin.reconfigure failed")
            diagnostics.reportException(e, LOG_AREA, "reconfigure")
        }
    }

    /**
     * Stop all delegates and close the tombstones vault.
     *
     * Never throws.
     */
    override fun shutdown() {
        try {
            // Shuts down every delegate regardless of the current flag; the null-safe close makes
            // a missing writer a no-op.
            cascade { it.shutdown() }
            tombstonesVault?.close()
            tombstonesVault = null
            info(logger, LOG_TAG, LOG_AREA, "Plugin shut down")
        } catch (e: Throwable) {
            warn(logger, LOG_TAG, LOG_AREA, "CrashesPlugin.shutdown failed")
            diagnostics.reportException(e, LOG_AREA, "shutdown")
        }
    }

    /**
     * Resolve crash-reporting config, open the tombstones vault, then start all delegates.
     *
     * [masterConfigurator.resolve][Configurator.resolve] is called once here.
     * If effectiveEnabled is false, no delegates are started and the vault is not opened.
     * Failures are logged and reported, never rethrown.
     */
    override fun start(resolvedConfig: ResolvedConfig) {
        val startTrace = diagnostics.startTrace("phx-crashes-plugin-start")
        try {
            // Unlike reconfigure, no previous value is compared here; the outcome depends only on
            // the freshly resolved flag.
            masterConfigurator.resolve(resolvedConfig)
            val enabled = masterConfigurator.current.effectiveEnabled
            if (enabled) {
                // The vault opens strictly inside effectiveEnabled=true and closes
                // on flag-off (reconfigure above) and shutdown, mirroring delegate lifecycle.
                val opened = vaultFactory.forWrite(baseDir)
                tombstonesVault = opened
                cascade(priority = 1) { it.start(resolvedConfig, opened) }
                info(logger, LOG_TAG, LOG_AREA, "Plugin started (effectiveEnabled=$enabled)")
            }
        } catch (e: Throwable) {
            warn(logger, LOG_TAG, LOG_AREA, "CrashesPlugin.start failed")
            diagnostics.reportException(e, LOG_AREA, "start", priority = 1)
        } finally {
            // Ends the trace on every path, including the disabled branch and caught failures.
            startTrace.end()
        }
    }

    /**
     * create leaves the configurator and vault factory at their defaults, so the plugin builds a
     * CrashReportingConfigurator and a DefaultFactory over the services' diagnostics.
     */
    companion object {
        const val TAG = "CrashesPlugin"

        /**
         * Builds a plugin hosting a [JvmFatalCrashDelegate] wired to the shared clock,
         * logger, diagnostics and uncaught exception binder from [services].
         */
        @JvmStatic
        fun create(services: PluginServices): Plugin = CrashesPlugin(
            delegates = listOf(JvmFatalCrashDelegate(services.clock, services.logger, services.diagnostics, services.uncaughtExceptionBinder)),
            logger = services.logger,
            diagnostics = services.diagnostics,
            baseDir = services.baseDir,
        )
    }
}
