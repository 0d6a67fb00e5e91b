/*
 * Combines the app, sdk and os contexts into one bundle that writes them as a single JSON object
 * keyed "app", "sdk" and "os". Each context writes itself as a nested object through the writer
 * the bundle passes down. The hub builds its bundle once and returns that same instance on every
 * call.
 */
package ai.belmetor.core.contexts

import ai.belmetor.core.serialization.JsonSerializable
import ai.belmetor.core.serialization.JsonStreamWriter

/** Holds the app, sdk and os contexts; [bundle] gives them as a [ContextBundle]. */
class ContextsHub(app: AppContext, sdk: SdkContext, os: OsContext) {
    private val base = ContextBundle(mapOf("app" to app, "sdk" to sdk, "os" to os))

    fun bundle(): ContextBundle = base
}

/** Immutable named contexts, written as one JSON object in insertion order. */
class ContextBundle(private val entries: Map<String, JsonSerializable>) : JsonSerializable {
    /**
     * Returns null for a key that was never put in the bundle.
     */
    fun get(key: String): JsonSerializable? = entries[key]

    /** A new bundle with [value] under [key]. */
    fun attach(key: String, value: JsonSerializable) = ContextBundle(entries + (key to value))

    override fun serialize(writer: JsonStreamWriter) {
        writer.beginObject()
        // Each entry writes its key, then the value opens its own nested object on the same
        // writer.
        for ((key, value) in entries) {
            writer.name(key)
            value.serialize(writer)
        }
        writer.endObject()
    }
}

class AppContext(val name: String, val version: String, val build: String?) : JsonSerializable {
    override fun serialize(writer: JsonStreamWriter) {
        writer.beginObject().name("name").value(name).name("version").value(version)
        // A null build leaves the key out entirely rather than writing a JSON null.
        if (build != null) writer.name("build").value(build)
        writer.endObject()
    }
}

class SdkContext(val name: String) : JsonSerializable {
    override fun serialize(writer: JsonStreamWriter) {
        writer.beginObject().name("name").value(name).endObject()
    }
}

class OsContext(val name: String, val versionCode: Int) : JsonSerializable {
    override fun serialize(writer: JsonStreamWriter) {
        // The Int is widened because the writer's only whole-number overload takes a Long.
        writer.beginObject().name("name").value(name).name("version_code").value(versionCode.toLong()).endObject()
    }
}
