/*
 * Combines a backend ceiling, read from remote JSON config, with a host runtime flag to produce
 * the effective ForceRestartsConfig. resolve replaces the ceiling only when remote config is
 * present, always re-reads the host flag, and then republishes current. Because current is
 * volatile, the detector can read it without taking the lock that serializes resolve calls.
 */
package ai.belmetor.crashv2.forcerestart

import ai.belmetor.core.config.Configurator
import ai.belmetor.core.config.ResolvedConfig

import org.json.JSONObject

internal class ForceRestartsConfigurator : Configurator<ForceRestartsConfig> {

    @Volatile
    override var current: ForceRestartsConfig
        private set

    /**
     * Kept between resolve calls, so a call without remote config reuses the last backend ceiling.
     */
    private var beCeiling: BECeiling = BECeiling.DEFAULTS
    private var runtimeValues: RuntimeValues = RuntimeValues.DEFAULTS

    init {
        current = constrain(beCeiling, runtimeValues)
    }

    @Synchronized
    override fun resolve(config: ResolvedConfig) {
        config.remoteConfig()?.let { remote ->
            beCeiling = extractCeiling(remote)
        }
        runtimeValues = extractRuntime(config)
        current = constrain(beCeiling, runtimeValues)
    }

    /**
     * Detection runs only when both the backend and the host allow it, while the window comes only
     * from the backend.
     */
    private fun constrain(
        be: BECeiling,
        rt: RuntimeValues,
    ): ForceRestartsConfig =
        ForceRestartsConfig(
            enabled = be.enabled && rt.hostEnabled,
            windowMillis = be.windowMillis,
        )

    private fun extractCeiling(json: JSONObject): BECeiling {
        // A missing crashes or force_restarts section falls back to the defaults, which disable
        // detection.
        val crashes = json.optJSONObject(SECTION_CRASHES) ?: return BECeiling.DEFAULTS
        val fr = crashes.optJSONObject(SECTION_FORCE_RESTARTS) ?: return BECeiling.DEFAULTS
        return BECeiling(
            enabled = fr.optBoolean(KEY_ENABLED, BECeiling.DEFAULTS.enabled),
            windowMillis = extractWindow(fr),
        )
    }

    private fun extractWindow(fr: JSONObject): Long {
        // A missing or non-positive window falls back to 30_000 ms, and larger values are capped
        // at Long.MAX_VALUE / 1000 so that multiplying by 1_000 into microseconds cannot overflow.
        val raw = fr.optLong(KEY_WINDOW, DEFAULT_WINDOW_MILLIS)
        if (raw <= 0) return DEFAULT_WINDOW_MILLIS
        return if (raw > MAX_WINDOW_MILLIS) MAX_WINDOW_MILLIS else raw
    }

    private fun extractRuntime(config: ResolvedConfig): RuntimeValues =
        RuntimeValues(
            hostEnabled = config.getRuntime(KEY_HOST, RuntimeValues.DEFAULTS.hostEnabled),
        )

    data class BECeiling(
        val enabled: Boolean,
        val windowMillis: Long,
    ) {
        companion object {
            val DEFAULTS = BECeiling(enabled = false, windowMillis = DEFAULT_WINDOW_MILLIS)
        }
    }

    data class RuntimeValues(
        val hostEnabled: Boolean,
    ) {
        companion object {
            /**
             * The host flag defaults to true, so the backend setting alone decides unless the host
             * turns detection off.
             */
            val DEFAULTS = RuntimeValues(hostEnabled = true)
        }
    }

    private companion object {
        const val SECTION_CRASHES = "crashes"
        const val SECTION_FORCE_RESTARTS = "force_restarts"
        const val KEY_ENABLED = "enabled"
        const val KEY_WINDOW = "window"
        private const val KEY_HOST = "force_restarts_host_enabled"
        private const val DEFAULT_WINDOW_MILLIS = 30_000L
        private const val MAX_WINDOW_MILLIS = Long.MAX_VALUE / 1_000L
    }
}
