/*
 * Interface for emitting JSON one token at a time, where every method except flush returns a
 * JsonStreamWriter so calls can be chained. It is paired with a factory abstraction that wraps a
 * java.io.Writer, and the default factory builds a JsonStreamWriterImpl around it.
 */
package ai.belmetor.core.serialization

import java.io.IOException
import java.io.Writer

/**
 * Platform-agnostic streaming JSON writer.
 */
interface JsonStreamWriter {
    @Throws(IOException::class)
    fun beginArray(): JsonStreamWriter

    fun beginObject(): JsonStreamWriter

    @Throws(IOException::class)
    fun endArray(): JsonStreamWriter

    fun endObject(): JsonStreamWriter

    fun flush()

    /**
     * Inside an object, each value is preceded by a name call, since JSON object members pair a
     * key with a value.
     */
    fun name(name: String): JsonStreamWriter

    fun nullValue(): JsonStreamWriter

    @Throws(IOException::class)
    fun value(v: Double): JsonStreamWriter

    fun value(v: Long): JsonStreamWriter

    fun value(v: String): JsonStreamWriter

    fun value(v: Boolean): JsonStreamWriter

    /**
     * Creates a [JsonStreamWriter] over a [Writer].
     */
    fun interface StreamWriterFactory {
        fun create(writer: Writer): JsonStreamWriter
    }

    /**
     * Default [StreamWriterFactory] backed by [JsonStreamWriterImpl].
     */
    class DefaultStreamWriterFactory : StreamWriterFactory {
        /**
         * The return type is narrowed to JsonStreamWriterImpl as a covariant override, so callers
         * holding this concrete factory get the concrete type.
         */
        override fun create(writer: Writer): JsonStreamWriterImpl = JsonStreamWriterImpl(writer)
    }
}
