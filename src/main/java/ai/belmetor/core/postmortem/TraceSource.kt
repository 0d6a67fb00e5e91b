package ai.belmetor.core.postmortem

import java.io.FileNotFoundException
import java.io.InputStream

/**
 * Source of a trace's bytes.
 */
internal interface TraceSource {

    /**
     * Opens a stream over the trace bytes. `null` = no trace.
     */
    @Throws(FileNotFoundException::class)
    fun open(): InputStream?

    /**
     * The byte count of this source, if known; lets the resolver skip reading the stream.
     * `null` ⇒ unknown, the resolver walks the stream without holding the bytes.
     */
    val knownLength: Long? get() = null
}
