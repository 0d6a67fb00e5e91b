/*
 * Decides whether the terminal JVM crash recorder should run, as the logical AND of a
 * remote-config ceiling and a host runtime flag, each defaulting to true. resolve is synchronized
 * and publishes a new immutable snapshot through the volatile current, so readers on any thread
 * see a whole result. The remote ceiling is sticky: a call with no remote config keeps the
 * previous ceiling. The runtime flag, by contrast, is re-read on every call.
 */
package ai.belmetor.crashv2.jvm

import ai.belmetor.core.config.Configurator
import ai.belmetor.core.config.ResolvedConfig
import org.json.JSONObject

/**
 * Single source of truth for "should the terminal JVM crash recorder be installed".
 *
 * Resolves `crashes.fatal.enabled` from the remote config, capped by the
 * `jvm_crashes_host_enabled` runtime value.
 *
 * A missing `crashes.fatal` section → fatal on.
 */
internal class TerminalJvmCrashesConfigurator : Configurator<TerminalJvmCrashesConfig> {

    private var beCeiling: BECeiling = BECeiling.DEFAULTS
    private var runtimeValues: RuntimeValues = RuntimeValues.DEFAULTS

    @Volatile
    override var current: TerminalJvmCrashesConfig = constrain(beCeiling, runtimeValues)
        private set

    @Synchronized
    override fun resolve(config: ResolvedConfig) {
        // When remoteConfig() returns null, the last extracted ceiling stays in effect.
        config.remoteConfig()?.let { beCeiling = extractCeiling(it) }
        runtimeValues = extractRuntime(config)
        current = constrain(beCeiling, runtimeValues)
    }

    /**
     * For example, remote false with runtime true gives disabled, and remote true with runtime
     * false also gives disabled; only true and true enables.
     */
    private fun constrain(be: BECeiling, rt: RuntimeValues): TerminalJvmCrashesConfig = TerminalJvmCrashesConfig(
        enabled = be.enabled && rt.enabled,
    )

    private fun extractCeiling(json: JSONObject): BECeiling {
        // A missing crashes or fatal section resets the ceiling to DEFAULTS (true), unlike a null
        // remote config, which keeps the old ceiling.
        val crashes = json.optJSONObject(SECTION_CRASHES) ?: return BECeiling.DEFAULTS
        val fatal = crashes.optJSONObject(SECTION_FATAL) ?: return BECeiling.DEFAULTS
        // A fatal section without an enabled key also yields true.
        return BECeiling(
            enabled = fatal.optBoolean(KEY_ENABLED, BECeiling.DEFAULTS.enabled),
        )
    }

    private fun extractRuntime(config: ResolvedConfig): RuntimeValues = RuntimeValues(
        enabled = config.getRuntime(KEY_HOST, RuntimeValues.DEFAULTS.enabled),
    )

    data class BECeiling(
        val enabled: Boolean,
    ) {

        companion object {

            val DEFAULTS = BECeiling(enabled = true)
        }
    }

    data class RuntimeValues(
        val enabled: Boolean,
    ) {

        companion object {

            val DEFAULTS = RuntimeValues(enabled = true)
        }
    }

    private companion object {

        const val SECTION_CRASHES = "crashes"
        const val SECTION_FATAL = "fatal"
        const val KEY_ENABLED = "enabled"

        const val KEY_HOST = "jvm_crashes_host_enabled"
    }
}
