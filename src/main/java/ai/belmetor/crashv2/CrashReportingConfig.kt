package ai.belmetor.crashv2

/**
 * Effective crash reporting config after the BE ceiling cascade.
 *
 * Apply the plugin iff `effectiveEnabled == true`. The BE/runtime split is a cascade
 * input only and disappears once [CrashReportingConfigurator] collapses it to a single
 * effective boolean.
 */
data class CrashReportingConfig(val effectiveEnabled: Boolean)
