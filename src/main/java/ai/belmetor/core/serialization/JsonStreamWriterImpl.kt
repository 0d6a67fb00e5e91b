package ai.belmetor.core.serialization

import java.io.Writer

/**
 * [JsonStreamWriter] that writes compact JSON straight to a [Writer]: commas go between the
 * members of an object or array, names are followed by a colon, strings are escaped. Non-finite
 * doubles are written as null, since JSON has no token for them.
 */
class JsonStreamWriterImpl(private val out: Writer) : JsonStreamWriter {
    /** One entry per open object or array: whether it already holds a member. */
    private val hasMember = ArrayDeque<Boolean>()

    /** True between [name] and the value that follows it. */
    private var afterName = false

    private fun beforeValue() {
        if (afterName) {
            afterName = false
            return
        }
        separate()
    }

    private fun separate() {
        if (hasMember.isNotEmpty()) {
            if (hasMember.last()) out.write(",")
            hasMember[hasMember.lastIndex] = true
        }
    }

    private fun open(token: String): JsonStreamWriter {
        beforeValue()
        out.write(token)
        hasMember.addLast(false)
        return this
    }

    private fun close(token: String): JsonStreamWriter {
        hasMember.removeLast()
        out.write(token)
        return this
    }

    override fun beginArray(): JsonStreamWriter = open("[")

    override fun beginObject(): JsonStreamWriter = open("{")

    override fun endArray(): JsonStreamWriter = close("]")

    override fun endObject(): JsonStreamWriter = close("}")

    override fun flush() {
        out.flush()
    }

    override fun name(name: String): JsonStreamWriter {
        separate()
        writeString(name)
        out.write(":")
        afterName = true
        return this
    }

    override fun nullValue(): JsonStreamWriter = raw("null")

    override fun value(v: Double): JsonStreamWriter = raw(if (v.isFinite()) v.toString() else "null")

    override fun value(v: Long): JsonStreamWriter = raw(v.toString())

    override fun value(v: String): JsonStreamWriter {
        beforeValue()
        writeString(v)
        return this
    }

    override fun value(v: Boolean): JsonStreamWriter = raw(v.toString())

    private fun raw(token: String): JsonStreamWriter {
        beforeValue()
        out.write(token)
        return this
    }

    private fun writeString(s: String) {
        out.write("\"")
        for (c in s) {
            when {
                c == '"' -> out.write("\\\"")
                c == '\\' -> out.write("\\\\")
                c == '\n' -> out.write("\\n")
                c == '\r' -> out.write("\\r")
                c == '\t' -> out.write("\\t")
                c < ' ' || c == '\u2028' || c == '\u2029' -> out.write(String.format("\\u%04x", c.code))
                else -> out.write(c.code)
            }
        }
        out.write("\"")
    }
}
