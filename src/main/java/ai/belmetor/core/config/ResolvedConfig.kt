package ai.belmetor.core.config

import org.json.JSONObject

/**
 * Read-only snapshot of resolved configuration: the remote config object, if any, and the
 * runtime config store read with caller-supplied defaults.
 */
class ResolvedConfig internal constructor(
    private val remoteConfig: JSONObject?, // null => no remote config
    private val runtimeConfig: RuntimeConfig, // runtime config store
) {
    /** Runtime boolean for [key], passing [default] to the runtime config store. */
    fun getRuntime(key: String, default: Boolean): Boolean = runtimeConfig.getBoolean(key, default)

    /** The resolved remote config, or null when there is none. */
    fun remoteConfig(): JSONObject? = remoteConfig

    /** Whether a remote config is present. */
    fun hasRemoteConfig(): Boolean = remoteConfig != null

    /** Runtime int for [key], passing [default] to the runtime config store. */
    fun getRuntime(key: String, default: Int): Int = runtimeConfig.getInt(key, default)

    /** Runtime string for [key], passing [default] to the runtime config store. */
    fun getRuntime(key: String, default: String): String = runtimeConfig.getString(key, default)

    /** Runtime float for [key], passing [default] to the runtime config store. */
    fun getRuntime(key: String, default: Float): Float = runtimeConfig.getFloat(key, default)
}
