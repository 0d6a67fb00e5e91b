/*
 * Writes the primary envelope body as framed sections: a CONTEXT frame, then a frame of the given
 * payload kind, then a STACKTRACE frame only when the trace resolution is Present.
 */
package ai.belmetor.core.client

import ai.belmetor.core.transport.EnvelopeSink
import ai.belmetor.core.transport.model.FrameHeaders
import ai.belmetor.core.transport.model.PayloadKind
import ai.belmetor.core.transport.model.StreamableBody
import java.io.IOException

/** [StreamableBody] for the primary single-payload envelope layout. Writes frames onto an envelope sink. */
internal class BodyWriter(
    private val contextBytes: ByteArray,
    private val payloadType: PayloadKind,
    private val payloadBytes: ByteArray,
    private val trace: TraceResolution,
) : StreamableBody {
    /**
     * Covenant: [declaredBytes] MUST equal the exact byte count streamed by [streamTo].
     * Source of truth for the STACKTRACE frame header length.
     */
    @Throws(TraceStreamFailedException::class, IOException::class)
    override fun writeTo(sink: EnvelopeSink) {
        // Each frame is a header carrying its byte length, then the bytes, then endFrame; for
        // example, a 120-byte context gets a CONTEXT header of length 120.
        sink.writeHeaders(FrameHeaders.factory.create(PayloadKind.CONTEXT, contextBytes.size))
        sink.writeBytes(contextBytes, 0, contextBytes.size)
        sink.endFrame()

        sink.writeHeaders(FrameHeaders.factory.create(payloadType, payloadBytes.size))
        sink.writeBytes(payloadBytes, 0, payloadBytes.size)
        sink.endFrame()

        if (trace is TraceResolution.Present) {
            // The header length is fixed before any trace byte is streamed, which is why
            // declaredBytes must match the count that streamTo writes.
            sink.writeHeaders(FrameHeaders.factory.create(PayloadKind.STACKTRACE, trace.declaredBytes))
            trace.streamTo(sink)
            sink.endFrame()
        }
    }
}
