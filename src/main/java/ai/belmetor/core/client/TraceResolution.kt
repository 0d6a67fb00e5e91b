/*
 * Describes whether an envelope item carries a trace and, for Present, streams that trace.
 * streamTo opens the source and turns an IOException from opening, or a null stream, into
 * TraceStreamFailedException. copyExactly then copies declaredBytes in blocks of at most 8192
 * bytes and closes the stream. Any IOException raised while copying, including one from
 * sink.write, is wrapped too, so streamTo surfaces only TraceStreamFailedException.
 */
package ai.belmetor.core.client

import ai.belmetor.core.postmortem.TraceSource
import ai.belmetor.core.transport.EnvelopeSink
import java.io.IOException
import java.io.InputStream

/**
 * How an event's trace is attached to its envelope item. [None] = wire no trace;
 * [Present] = a trace of a known size exists and streams into the item.
 */
internal sealed class TraceResolution {
    /** No trace is wired. */
    object None : TraceResolution()

    /** A trace exists with a known byte size and a source for the stream pass. */
    class Present(val declaredBytes: Long, private val source: TraceSource) : TraceResolution() {

        /**
         * Opens [source] and streams exactly [declaredBytes] of it into [sink]. A failure to open or
         * read the source surfaces as [TraceStreamFailedException].
         */
        @Throws(TraceStreamFailedException::class)
        fun streamTo(sink: EnvelopeSink) {
            val stream =
                try {
                    // The elvis after the try applies to the try's value, so a null return reaches
                    // the throw below while an IOException is wrapped by the catch.
                    source.open()
                } catch (e: IOException) {
                    throw TraceStreamFailedException("TraceSource.open() threw on stream pass", e)
                }
                    ?: throw TraceStreamFailedException("TraceSource.open() returned null on stream pass")
            try {
                copyExactly(stream, sink)
            } catch (e: IOException) {
                throw TraceStreamFailedException("IOException during trace stream pass", e)
            }
        }

        /**
         * Copies exactly [declaredBytes] from [stream] into [sink] and closes the stream. A stream that
         * ends early or produces a 0-byte read throws [TraceStreamFailedException].
         */
        @Throws(TraceStreamFailedException::class, IOException::class)
        private fun copyExactly(
            stream: InputStream,
            sink: EnvelopeSink,
        ) {
            // use closes the stream on normal exit and on every exception thrown inside the block.
            stream.use {
                val block = ByteArray(8192)
                // A declaredBytes of 0 or less skips the loop, so nothing is written, though the
                // stream is still opened and closed.
                var remaining = declaredBytes
                while (remaining > 0) {
                    // Example: declaredBytes 20000 requests 8192, 8192, then 3616 bytes; capping
                    // at remaining means nothing past the declared size is ever read, and the cap
                    // keeps toInt in range.
                    val read = stream.read(block, 0, minOf(remaining, 8192L).toInt())
                    when {
                        // Example: hitting end of stream with 5000 of 20000 bytes left reports
                        // "ended at 15000 < declared 20000".
                        read == -1 ->
                            throw TraceStreamFailedException(
                                "Trace stream ended at ${declaredBytes - remaining} < declared $declaredBytes bytes",
                            )
                        // A 0-byte read fails at once instead of being retried, so the loop cannot
                        // spin without progress.
                        read == 0 ->
                            throw TraceStreamFailedException(
                                "TraceSource produced a 0-byte read during the stream pass",
                            )
                    }
                    // Writes only read bytes, since a short read fills only part of block.
                    sink.write(block, 0, read)
                    remaining -= read.toLong()
                }
            }
        }
    }
}
