/*
 * Translates host toggle calls into runtime register writes through the core surface's config
 * mutator. crashes_host_enabled is the key that CrashReportingConfigurator reads as its runtime
 * input.
 */
package ai.belmetor.crashv2

import ai.belmetor.archbridge.BelmetorCoreSurface
import ai.belmetor.crasharchbridge.BelmetorCrashSurface

/**
 * [BelmetorCrashSurface] implementation. Routes host ANR / crash-reporting toggles to the
 * runtime register's host-enable keys.
 */
class PhoenixCrashSurface(
    private val coreSurface: BelmetorCoreSurface,
) : BelmetorCrashSurface {
    override fun setAnrsEnabled(enabled: Boolean) {
        coreSurface.control().withConfigMutator { it.setRuntime("terminal_anrs_host_enabled", enabled) }
    }

    override fun setCrashReportingEnabled(enabled: Boolean) {
        coreSurface.control().withConfigMutator { it.setRuntime("crashes_host_enabled", enabled) }
    }
}
