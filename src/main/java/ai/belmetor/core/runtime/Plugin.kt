package ai.belmetor.core.runtime

import ai.belmetor.core.config.ResolvedConfig

/**
 * A feature hosted by the core runtime, driven by the resolved config.
 */
public interface Plugin {
    /** Starts the plugin with the config resolved at start. */
    public fun start(resolvedConfig: ResolvedConfig)

    /** Applies a newly resolved config. */
    public fun reconfigure(resolvedConfig: ResolvedConfig)

    /** Stops the plugin and releases what it holds. */
    public fun shutdown()
}
