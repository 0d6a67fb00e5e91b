package ai.belmetor.core.transport

import ai.belmetor.core.transport.model.FrameHeaders
import java.io.IOException

/** Receives an envelope body as frames: headers, then bytes, then [endFrame]. */
interface EnvelopeSink {
    fun writeHeaders(headers: FrameHeaders)

    @Throws(IOException::class)
    fun writeBytes(buffer: ByteArray, offset: Int, length: Int)

    fun endFrame()

    /** A DataHub segment or trace is written as a frame too. */
    fun startSegment(headers: FrameHeaders) = writeHeaders(headers)

    @Throws(IOException::class)
    fun write(buffer: ByteArray, offset: Int, length: Int) = writeBytes(buffer, offset, length)

    fun endSegment() = endFrame()
}
