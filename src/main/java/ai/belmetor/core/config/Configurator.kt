package ai.belmetor.core.config

/**
 * Turns a [ResolvedConfig] into a typed config of [T]: [resolve] recomputes it and [current]
 * returns the value last published.
 */
public interface Configurator<T> {
    /** The config published by the last [resolve], or the defaults before any. */
    public val current: T

    /** Recomputes [current] from [config]. */
    public fun resolve(config: ResolvedConfig)
}
