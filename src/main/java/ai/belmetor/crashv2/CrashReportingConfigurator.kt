/*
 * Turns a resolved config into a single crash-reporting flag by AND-ing a ceiling read from the
 * remote JSON's crashes section with a runtime register value. resolve reads both inputs under a
 * lock, stores them and publishes the combined result into a volatile field. current returns
 * that field without locking. Before any resolve, both inputs default to true, so current
 * reports enabled.
 */
package ai.belmetor.crashv2

import ai.belmetor.core.config.Configurator
import ai.belmetor.core.config.ResolvedConfig
import org.json.JSONObject

/**
 * Crash reporting configurator. Resolves BE ceiling + runtime
 * register into an effective crash-reporting config.
 *
 * Crash reporting is enabled iff both the BE ceiling and the runtime register allow it:
 * ```
 * effectiveEnabled = BE.enabled AND runtime.enabled
 * ```
 *
 * The BE ceiling is the hard upper bound (the host cannot turn on what is off in BE);
 * the runtime register is the host override (can only disable within the BE ceiling).
 */
class CrashReportingConfigurator : Configurator<CrashReportingConfig> {

    // Intermediate cascade types. The configurator uses BECeiling + RuntimeValues as
    // interim storage; CrashReportingConfig is the published value reachable via current.

    data class BECeiling(val enabled: Boolean) {
        companion object {
            val DEFAULTS = BECeiling(enabled = true)
        }
    }

    data class RuntimeValues(val enabled: Boolean) {
        companion object {
            val DEFAULTS = RuntimeValues(enabled = true)
        }
    }

    /**
     * Volatile so the unsynchronized getter sees the value last published by the synchronized
     * resolve.
     */
    @Volatile
    override var current: CrashReportingConfig = constrain(
        beCeiling = BECeiling.DEFAULTS,
        rt = RuntimeValues.DEFAULTS,
    )
        private set

    /**
     * Written only inside the synchronized resolve, apart from this initial default.
     */
    private var beCeiling: BECeiling = BECeiling.DEFAULTS
    private var runtimeValues: RuntimeValues = RuntimeValues.DEFAULTS

    private fun constrain(
        beCeiling: BECeiling,
        rt: RuntimeValues,
    ): CrashReportingConfig = CrashReportingConfig(
        effectiveEnabled = beCeiling.enabled && rt.enabled,
    )

    private fun extractCeiling(json: JSONObject): BECeiling {
        // A missing crashes section or a missing enabled key both fall back to true; for example,
        // {} or {"crashes":{}} yields enabled=true.
        val crashes = json.optJSONObject(SECTION_CRASHES) ?: return BECeiling.DEFAULTS
        return BECeiling(
            enabled = crashes.optBoolean(KEY_ENABLED, BECeiling.DEFAULTS.enabled),
        )
    }

    private fun extractRuntime(config: ResolvedConfig): RuntimeValues = RuntimeValues(
        enabled = config.getRuntime(KEY_HOST, RuntimeValues.DEFAULTS.enabled),
    )

    @Synchronized
    override fun resolve(config: ResolvedConfig) {
        // The ceiling is replaced only when remote config is present, so a resolve without it
        // keeps the last ceiling. The runtime value is re-read on every call.
        config.remoteConfig()?.let { json -> beCeiling = extractCeiling(json) }
        runtimeValues = extractRuntime(config)
        current = constrain(beCeiling, runtimeValues)
    }

    companion object {
        // BE JSON section for crashes: { "crashes": { "enabled": true } }
        const val SECTION_CRASHES = "crashes"

        // BE JSON key: crashes.enabled -> crash reporting ceiling.
        const val KEY_ENABLED = "enabled"

        // Runtime register key for host enable/disable.
        const val KEY_HOST = "crashes_host_enabled"
    }
}
