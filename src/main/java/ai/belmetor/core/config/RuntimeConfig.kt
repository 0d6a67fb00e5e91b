package ai.belmetor.core.config

import java.util.concurrent.ConcurrentHashMap

/**
 * Runtime config store: values the host sets through [RuntimeConfigMutator], read back with
 * caller-supplied defaults. A value stored under a key with another type reads as the default.
 */
public class RuntimeConfig : RuntimeConfigMutator {
    private val values = ConcurrentHashMap<String, Any>()

    override fun setRuntime(key: String, value: Int) {
        values[key] = value
    }

    override fun setRuntime(key: String, value: Float) {
        values[key] = value
    }

    override fun setRuntime(key: String, value: Boolean) {
        values[key] = value
    }

    override fun setRuntime(key: String, value: String) {
        values[key] = value
    }

    public fun getBoolean(key: String, default: Boolean): Boolean = values[key] as? Boolean ?: default

    public fun getInt(key: String, default: Int): Int = values[key] as? Int ?: default

    public fun getString(key: String, default: String): String = values[key] as? String ?: default

    public fun getFloat(key: String, default: Float): Float = values[key] as? Float ?: default
}
