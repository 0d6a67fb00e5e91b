package ai.belmetor.core.config

import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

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

    /** The values set so far, each under its key as `[type, text]` so that [restore] keeps its type. */
    public fun toJson(): JSONObject = JSONObject().apply {
        values.forEach { (key, value) ->
            put(key, JSONArray().put(value::class.java.simpleName).put(value.toString()))
        }
    }

    /** Sets each value that [toJson] wrote. */
    public fun restore(json: JSONObject) {
        json.keys().forEach { key ->
            val typed = json.getJSONArray(key)
            val text = typed.getString(1)
            when (typed.getString(0)) {
                "Boolean" -> setRuntime(key, text.toBoolean())
                "Integer" -> setRuntime(key, text.toInt())
                "Float" -> setRuntime(key, text.toFloat())
                else -> setRuntime(key, text)
            }
        }
    }
}
