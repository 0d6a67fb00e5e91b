/*
 * Combines a backend ceiling from remote JSON with a host runtime flag into the TerminalAnrsConfig
 * that the detector reads. resolve updates both inputs under a lock and publishes the result
 * through a volatile field, and detection stays on only if both inputs allow it.
 */
package ai.belmetor.crashv2.anr

import ai.belmetor.core.config.Configurator
import ai.belmetor.core.config.ResolvedConfig
import org.json.JSONObject

class TerminalAnrsConfigurator : Configurator<TerminalAnrsConfig> {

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
   * Both start as true, so detection is enabled before the first resolve.
   */
  private var beCeiling: BECeiling = BECeiling.DEFAULTS
  private var runtimeValues: RuntimeValues = RuntimeValues.DEFAULTS

  /**
   * The field is volatile, so readers of current see the latest published value without taking the
   * lock.
   */
  @Volatile
  override var current: TerminalAnrsConfig = constrain(beCeiling, runtimeValues)
    private set

  override fun resolve(config: ResolvedConfig) {
    synchronized(this) {
      // A missing remote config keeps the previous ceiling, but the runtime flag is re-read on
      // every call.
      config.remoteConfig()?.let { remote ->
        beCeiling = extractCeiling(remote)
      }
      runtimeValues = extractRuntime(config)
      current = constrain(beCeiling, runtimeValues)
    }
  }

  // Enabled only when both the backend ceiling and the host runtime flag allow it.
  private fun constrain(be: BECeiling, rt: RuntimeValues): TerminalAnrsConfig {
    return TerminalAnrsConfig(effectiveEnabled = be.enabled && rt.enabled)
  }

  private fun extractCeiling(json: JSONObject): BECeiling {
    // A missing crashes or fatal_anrs object, or a missing enabled key, falls back to true.
    val fatalAnrs = json
      .optJSONObject("crashes")
      ?.optJSONObject("fatal_anrs") ?: return BECeiling.DEFAULTS
    return BECeiling(
      enabled = fatalAnrs.optBoolean("enabled", BECeiling.DEFAULTS.enabled),
    )
  }

  private fun extractRuntime(config: ResolvedConfig): RuntimeValues {
    return RuntimeValues(
      enabled = config.getRuntime("terminal_anrs_host_enabled", RuntimeValues.DEFAULTS.enabled),
    )
  }

  companion object {
    const val SECTION_CRASHES = "crashes"
    const val SECTION_FATAL_ANRS = "fatal_anrs"
    const val KEY_ENABLED = "enabled"
    const val KEY_HOST = "terminal_anrs_host_enabled"
  }
}
