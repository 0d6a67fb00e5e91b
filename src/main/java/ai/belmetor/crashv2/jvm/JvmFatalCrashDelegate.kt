/*
 * Starts, reconfigures and stops a crash recorder on an uncaught-exception binder, following a
 * boolean resolved by the configurator. The flow is as follows: start resolves the config, keeps
 * the tombstones vault and then binds or unbinds a recorder. reconfigure re-resolves and applies
 * the result, but only after start has stored a vault. shutdown unbinds. The two mutable fields
 * are the shared state, and a non-null boundRecorder means one recorder built here is currently
 * bound. Every entry point wraps its work in runCatching, so a failure is logged as a warning and
 * reported to diagnostics rather than thrown to the caller.
 */
package ai.belmetor.crashv2.jvm

import ai.belmetor.core.config.Configurator
import ai.belmetor.core.config.ResolvedConfig
import ai.belmetor.core.diagnostics.DiagnosticsRecorder
import ai.belmetor.core.diagnostics.reportException
import ai.belmetor.core.platform.Clock
import ai.belmetor.core.runtime.UncaughtExceptionBinder
import ai.belmetor.core.sdklogger.ILogger
import ai.belmetor.core.sdklogger.debug
import ai.belmetor.core.sdklogger.info
import ai.belmetor.core.sdklogger.warn
import ai.belmetor.crashv2.PluginDelegate
import ai.belmetor.crashv2.postmortem.TombstonesWriter

/**
 * [PluginDelegate] that manages the lifecycle of the terminal JVM crash recorder, gated by
 * `crashes.fatal.enabled` as resolved by [configurator].
 *
 * Owns one binder slot: the [JvmCrashRecorder] constructed by [recorderFactory] and surrendered
 * to [binder].
 */
internal class JvmFatalCrashDelegate(
    private val clock: Clock,
    private val logger: ILogger,
    private val diagnostics: DiagnosticsRecorder,
    private val binder: UncaughtExceptionBinder,
    private val configurator: Configurator<TerminalJvmCrashesConfig> = TerminalJvmCrashesConfigurator(),
    private val recorderFactory: JvmCrashRecorder.Factory =
        JvmCrashRecorder.DefaultFactory(clock, JvmCrashFormatter()),
) : PluginDelegate {

    /**
     * Set only by start, and only after resolve succeeds; reconfigure treats null as "not started
     * yet". shutdown does not clear it, so a later reconfigure that resolves to enabled binds a
     * fresh recorder.
     */
    private var tombstonesVault: TombstonesWriter? = null
    /**
     * The recorder currently handed to binder, or null when none is bound; checking it keeps a
     * second enable from binding a second recorder.
     */
    private var boundRecorder: JvmCrashRecorder? = null

    override fun start(resolved: ResolvedConfig, tombstonesVault: TombstonesWriter) {
        runCatching {
            configurator.resolve(resolved)
            // Stored before applyEnabled so that reconfigure can build a recorder with the same
            // vault later, even if binding below throws.
            this.tombstonesVault = tombstonesVault
            val enabled = configurator.current.enabled
            applyEnabled(enabled = enabled, vault = tombstonesVault)
            info(
                logger = logger,
                tag = "LCQ-CR",
                module = "crashes",
                message = "Delegate started (enabled=$enabled)",
            )
        }.onFailure { error ->
            warn(
                logger = logger,
                tag = "LCQ-CR",
                module = "crashes",
                message = "JvmFatalCrashDelegate.start failed",
            )
            diagnostics.reportException(error, "crashes", "start", 1)
        }
    }

    override fun reconfigure(resolved: ResolvedConfig) {
        runCatching {
            configurator.resolve(resolved)
            val vault = tombstonesVault
            // configurator.resolve has already run, so the new values are kept; only the bind or
            // unbind step is skipped.
            if (vault == null) {
                debug(
                    logger = logger,
                    tag = "LCQ-CR",
                    module = "crashes",
                    message = "reconfigure before start — no-op",
                )
                // Leaves the lambda only and yields success, so onFailure does not run.
                return@runCatching
            }
            applyEnabled(enabled = configurator.current.enabled, vault = vault)
        }.onFailure { error ->
            warn(
                logger = logger,
                tag = "LCQ-CR",
                module = "crashes",
                message = "JvmFatalCrashDelegate.reconfigure failed",
            )
            diagnostics.reportException(error, "crashes", "reconfigure")
        }
    }

    override fun shutdown() {
        runCatching {
            // unbind is a no-op when nothing is bound, so calling shutdown twice or before start
            // only logs.
            unbind()
            info(
                logger = logger,
                tag = "LCQ-CR",
                module = "crashes",
                message = "Delegate shutdown",
            )
        }.onFailure { error ->
            warn(
                logger = logger,
                tag = "LCQ-CR",
                module = "crashes",
                message = "JvmFatalCrashDelegate.shutdown failed",
            )
            diagnostics.reportException(error, "crashes", "shutdown")
        }
    }

    private fun applyEnabled(enabled: Boolean, vault: TombstonesWriter) {
        if (enabled) {
            // Enabling while already bound does nothing, so the bound recorder keeps the vault it
            // was created with, even if start runs again with another vault.
            if (boundRecorder == null) {
                val recorder = recorderFactory.create(vault)
                binder.bind(recorder)
                // Assigned only after bind returns; if bind throws, the field stays null and a
                // later enable tries again.
                boundRecorder = recorder
                info(
                    logger = logger,
                    tag = "LCQ-CR",
                    module = "crashes",
                    message = "Recorder engaged",
                )
            }
        } else {
            unbind()
        }
    }

    private fun unbind() {
        // Copies the mutable field to a local so the null check can smart-cast it.
        val current = boundRecorder
        if (current != null) {
            binder.unbind(current)
            // Cleared after binder.unbind, so a throwing unbind leaves the field set and a later
            // unbind or shutdown can retry.
            boundRecorder = null
            info(
                logger = logger,
                tag = "LCQ-CR",
                module = "crashes",
                message = "Recorder disengaged",
            )
        }
    }

    companion object {

        const val TAG = "JvmFatalCrashDelegate"
    }
}
