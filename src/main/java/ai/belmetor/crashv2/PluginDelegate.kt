package ai.belmetor.crashv2

import ai.belmetor.core.config.ResolvedConfig
import ai.belmetor.crashv2.postmortem.TombstonesWriter

/**
 * Lifecycle contract for delegates hosted by [CrashesPlugin].
 */
internal interface PluginDelegate {
    /** Start the delegate with the initial [resolved] config and the shared [tombstonesVault]. */
    public fun start(
        resolved: ResolvedConfig,
        tombstonesVault: TombstonesWriter,
    )

    /**
     * Re-read configuration from [resolved] and apply any changes without
     * tearing down and restarting the delegate.
     */
    public fun reconfigure(resolved: ResolvedConfig)

    /**
     * Stop the delegate and release all resources.
     */
    public fun shutdown()
}
