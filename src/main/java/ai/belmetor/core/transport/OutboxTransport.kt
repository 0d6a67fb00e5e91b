package ai.belmetor.core.transport

import ai.belmetor.core.storage.AtomicFile
import ai.belmetor.core.transport.model.Envelope
import ai.belmetor.core.transport.model.FrameHeaders
import java.io.File

/**
 * [Transport] that ends delivery in [outbox]: each envelope goes whole to its own file, named by its
 * kind and idempotency key, as the frames its body writes (a `KIND length` header line, the bytes,
 * a newline at the frame's end). A body that fails leaves no envelope file.
 */
internal class OutboxTransport(private val outbox: File) : Transport {
    override fun enqueue(envelope: Envelope) {
        val file = File(outbox.apply { mkdirs() }, "${envelope.kind}-${envelope.idempotencyKey.value}.envelope")
        AtomicFile(file).write { out ->
            envelope.body.writeTo(object : EnvelopeSink {
                override fun writeHeaders(headers: FrameHeaders) =
                    out.write("${headers.kind} ${headers.length}\n".toByteArray())

                override fun writeBytes(buffer: ByteArray, offset: Int, length: Int) =
                    out.write(buffer, offset, length)

                override fun endFrame() = out.write('\n'.code)
            })
        }
    }

    /** Nothing is held open between envelopes. */
    override fun shutdown() = Unit
}
