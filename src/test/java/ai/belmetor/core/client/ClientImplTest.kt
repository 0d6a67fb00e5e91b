/*
 * Tests how ClientImpl turns events into envelopes, using in-memory parts that record everything.
 * The transport replays each envelope body into a list of frames, and the data hub serves segments
 * per scope under a batch key. The logger keeps warnings and errors, and the diagnostics recorder
 * keeps report contexts and counts the traces still open. The tests cover several paths: a
 * terminal crash is sent first and then a block for scope 3, and invalid keys or broken traces are
 * dropped. A failed primary leaves its scope undrained. Sessions and live drains use scope 1, and
 * after shutdown nothing is sent.
 */
package ai.belmetor.core.client

import ai.belmetor.core.contexts.AppContext
import ai.belmetor.core.contexts.ContextsHub
import ai.belmetor.core.contexts.OsContext
import ai.belmetor.core.contexts.SdkContext
import ai.belmetor.core.datahub.DataBatch
import ai.belmetor.core.datahub.DataHub
import ai.belmetor.core.datahub.DataHubListener
import ai.belmetor.core.datahub.SegmentId
import ai.belmetor.core.diagnostics.DiagnosticTrace
import ai.belmetor.core.diagnostics.DiagnosticsRecorder
import ai.belmetor.core.postmortem.TraceSource
import ai.belmetor.core.sdklogger.ILogger
import ai.belmetor.core.serialization.JsonStreamWriterImpl
import ai.belmetor.core.session.SessionInfo
import ai.belmetor.core.transport.EnvelopeSink
import ai.belmetor.core.transport.Transport
import ai.belmetor.core.transport.model.Envelope
import ai.belmetor.core.transport.model.EnvelopeKind
import ai.belmetor.core.transport.model.EnvelopeKind.BLOCK
import ai.belmetor.core.transport.model.EnvelopeKind.CRASH_FATAL
import ai.belmetor.core.transport.model.EnvelopeKind.SESSION_END
import ai.belmetor.core.transport.model.FrameHeaders
import ai.belmetor.core.transport.model.PayloadKind
import ai.belmetor.crashv2.jvm.JvmCrashEvent
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.StringWriter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ClientImplTest {
    /**
     * One replayed frame: the kind and length its header declared, plus the bytes actually
     * written, so tests can compare the two.
     */
    private class Frame(val kind: PayloadKind, val length: Long) {
        val bytes = ByteArrayOutputStream()
        fun text() = bytes.toString("UTF-8")
    }

    private class Sent(val envelope: Envelope, val frames: List<Frame>)

    private val logs = mutableListOf<String>()
    private val reports = mutableListOf<String?>()
    private val sent = mutableListOf<Sent>()
    /**
     * When set, enqueue throws it before recording anything, which makes the primary envelope
     * fail.
     */
    private var enqueueFailure: Exception? = null
    private var shutdowns = 0
    /**
     * Segments per scope; a key being present is what hasData reports, and commit removes the key.
     */
    private val hub = mutableMapOf<Int, List<Pair<SegmentId, String>>>()
    /**
     * The key every drained batch carries; a value that breaks the idempotency key pattern makes
     * the block envelope be rejected.
     */
    private var batchKey = "batch-1"
    private val drained = mutableListOf<Int>()
    private val committed = mutableListOf<Int>()
    /**
     * Goes up on startTrace and down when a trace ends; zero after a test means every trace was
     * ended.
     */
    private var openTraces = 0
    private val session = SessionInfo("s1", "l1")

    private val transport = object : Transport {
        override fun enqueue(envelope: Envelope) {
            enqueueFailure?.let { throw it }
            val frames = mutableListOf<Frame>()
            // Each header starts a new frame, and the bytes that follow are appended to the last
            // frame.
            envelope.body.writeTo(object : EnvelopeSink {
                override fun writeHeaders(headers: FrameHeaders) { frames += Frame(headers.kind, headers.length) }
                override fun writeBytes(buffer: ByteArray, offset: Int, length: Int) =
                    frames.last().bytes.write(buffer, offset, length)
                override fun endFrame() {}
            })
            sent += Sent(envelope, frames)
        }

        override fun shutdown() { shutdowns++ }
    }

    private val dataHub = object : DataHub {
        override fun hasData(scope: Int) = scope in hub
        override fun drain(scope: Int): DataBatch {
            drained += scope
            return object : DataBatch {
                override val key = batchKey
                override fun writeTo(listener: DataHubListener) = hub.getValue(scope).forEach { (id, text) ->
                    listener.startSegment(id, text.length.toLong())
                    listener.writePayload(text.toByteArray(), 0, text.length)
                    listener.endSegment()
                }
                /**
                 * Committing removes the scope's data, so only a batch whose block was sent stops
                 * being offered again.
                 */
                override fun commit() { hub.remove(scope); committed += scope }
            }
        }
    }

    private val logger = object : ILogger {
        override fun v(tag: String, msg: String) {}
        override fun d(tag: String, msg: String) {}
        override fun i(tag: String, msg: String) {}
        override fun w(tag: String, msg: String) { logs += "W $msg" }
        override fun e(tag: String, msg: String) { logs += "E $msg" }
        override fun e(tag: String, msg: String, throwable: Throwable) { logs += "E $msg" }
        override fun p(tag: String, msg: String) {}
    }

    private val diagnostics = object : DiagnosticsRecorder {
        override fun logEvent(key: String, count: Int) {}
        override fun logEventImmediately(key: String, count: Int) {}
        override fun reportException(throwable: Throwable, context: String?, priority: Int) { reports += context }
        override fun reportExceptionImmediately(throwable: Throwable, context: String?, priority: Int) {}
        override fun startTrace(name: String): DiagnosticTrace { openTraces++; return DiagnosticTrace { openTraces-- } }
    }

    /**
     * The executor lambda runs each task at once on the calling thread, so every send has finished
     * when a capture call returns.
     */
    private val client = ClientImpl(
        transport, dataHub, { session },
        ContextsHub(AppContext("app", "1.0", null), SdkContext("sdk"), OsContext("android", 35)),
        { it.run() }, logger, diagnostics,
    )

    private fun crash(bytes: ByteArray?, known: Long? = null) =
        JvmCrashEvent(EventId.deterministic(255, 16), 255, object : TraceSource {
            // Null bytes make open return null, which is the missing-trace case.
            override fun open() = bytes?.let(::ByteArrayInputStream)
            // The length the source declares ahead of reading; null means it is unknown.
            override val knownLength = known
        })

    private fun sessionEvent() = SessionEvent("raw", "l1", 5, SessionEvent.FOREGROUND_START_BG_ONLY, false, "ended")

    @Test
    fun terminalEventSendsContextCrashAndTraceFramesThenBlock() {
        // Scope 3 holds data, so after the crash a block envelope for that scope must follow.
        hub[3] = listOf(SegmentId.LIVE_LOGS to "log line")
        val event = crash("at Main.run".toByteArray())
        assertTrue(client.captureTerminalEvent(event, session))
        // Takes the first two envelopes sent, in order: the primary crash, then the block.
        val (primary, block) = sent
        assertEquals(CRASH_FATAL, primary.envelope.kind)
        assertEquals(listOf(PayloadKind.CONTEXT, PayloadKind.CRASH, PayloadKind.STACKTRACE), primary.frames.map { it.kind })
        assertEquals(
            """{"app":{"name":"app","version":"1.0"},"sdk":{"name":"sdk"},"os":{"name":"android","version_code":35},""" +
                """"session":{"id":"s1","launch_id":"l1"}}""",
            primary.frames[0].text(),
        )
        val json = StringWriter().also { event.serialize(JsonStreamWriterImpl(it)) }.toString()
        assertTrue(json.contains("\"id\":\"00000000000000ff00000010\""))
        assertEquals(json, primary.frames[1].text())
        assertEquals("at Main.run", primary.frames[2].text())
        // Every frame's declared length must equal the bytes written into it.
        primary.frames.forEach { assertEquals(it.bytes.size().toLong(), it.length) }
        assertEquals("s1", primary.envelope.context.sessionId)
        assertEquals(BLOCK, block.envelope.kind)
        assertEquals("batch-1", block.envelope.idempotencyKey.value)
        assertEquals(listOf("LIVE_LOGS:log line"), block.frames.map { "${it.kind}:${it.text()}" })
        assertEquals(listOf(3), committed)
    }

    @Test
    fun invalidKeysAndMissingOrBrokenTracesDropWhatTheyGuard() {
        hub[1] = listOf(SegmentId.LIVE_LOGS to "live")
        hub[3] = listOf(SegmentId.APM to "apm")
        // A trace that cannot be opened makes the capture return false without sending anything.
        assertFalse(client.captureTerminalEvent(crash(null), session))
        // The declared length outruns the stream, which fails while the transport writes it.
        assertFalse(client.captureTerminalEvent(crash("abc".toByteArray(), known = 10), session))
        // The space in bad id breaks the idempotency key pattern, so the session is rejected
        // before any envelope is built.
        assertFalse(client.captureSession(sessionEvent(), SessionInfo("bad id", "l1")))
        // None of the failed captures sent an envelope or drained a scope.
        assertTrue(sent.isEmpty() && drained.isEmpty())
        // The space breaks the key pattern, so the crash below is still sent and scope 3 drained,
        // but no block is sent and nothing is committed.
        batchKey = "bad key"
        assertTrue(client.captureTerminalEvent(crash("t".toByteArray()), session))
        assertEquals(listOf(CRASH_FATAL), sent.map { it.envelope.kind })
        assertEquals(listOf(3), drained)
        assertTrue(committed.isEmpty())
        assertEquals(
            listOf("client-trace-expected-missing", "client-trace-stream-failed", "client-session-keys-invalid", "client-block-key-malformed"),
            reports,
        )
        // Each of the four reports is paired with one error log.
        assertEquals(4, logs.count { it.startsWith("E ") })
        // Every diagnostic trace opened along these failure paths was ended.
        assertEquals(0, openTraces)
    }

    @Test
    fun failedPrimaryLeavesBlockScopeAndEmptyDrainSkipsBlock() {
        // The scope counts as having data, yet its drain yields zero segments.
        hub[3] = emptyList()
        enqueueFailure = IOException("disk full")
        // When enqueue throws, the capture returns false and scope 3 is never drained.
        assertFalse(client.captureTerminalEvent(crash("t".toByteArray()), session))
        assertTrue(drained.isEmpty())
        enqueueFailure = null
        assertTrue(client.captureTerminalEvent(crash("t".toByteArray()), session))
        assertEquals(listOf(CRASH_FATAL), sent.map { it.envelope.kind })
        assertEquals(listOf(3), drained)
        assertTrue(committed.isEmpty())
        assertEquals(listOf("client-primary-enqueue-failed"), reports)
        // The empty drain sends no block and commits nothing; it only logs a warning about zero
        // segments.
        assertTrue(logs.last().startsWith("W ") && logs.last().contains("zero segments"))
    }

    @Test
    fun sessionAndLiveDrainUseLiveScopeAndShutdownStopsAll() {
        hub[1] = listOf(SegmentId.LIVE_SCREENSHOTS to "png")
        // The session first drains live scope 1 into a block, then sends SESSION_END with CONTEXT
        // and SESSION frames.
        assertTrue(client.captureSession(sessionEvent(), session))
        assertEquals(listOf(PayloadKind.CONTEXT, PayloadKind.SESSION), sent[1].frames.map { it.kind })
        // Only the session-end envelope is a flush fence, closing its source.
        assertEquals(listOf(false, true), sent.map { it.envelope.fence.isFlush })
        hub[1] = listOf(SegmentId.LIVE_LOGS to "log")
        hub[3] = listOf(SegmentId.APM to "apm")
        // Scope 1 is drained into a block; the crash capture then sends CRASH_FATAL and a block
        // for scope 3, so commits read 1, 1, 3.
        client.drainLiveData()
        client.captureEvent(crash("t".toByteArray()))
        val kinds = listOf(BLOCK, SESSION_END, BLOCK, CRASH_FATAL, BLOCK)
        assertEquals(kinds, sent.map { it.envelope.kind })
        assertEquals(listOf(1, 1, 3), committed)
        client.shutdown()
        // A second shutdown does not reach the transport again.
        client.shutdown()
        assertEquals(1, shutdowns)
        hub[1] = listOf(SegmentId.LIVE_LOGS to "late")
        assertFalse(client.captureTerminalEvent(crash("t".toByteArray()), session))
        assertFalse(client.captureSession(sessionEvent(), session))
        client.captureEvent(crash("t".toByteArray()))
        client.drainLiveData()
        // After shutdown, no capture or drain sends anything, even with scope 1 holding new data.
        assertEquals(kinds, sent.map { it.envelope.kind })
        // The refusals after shutdown are not reported as exceptions.
        assertTrue(reports.isEmpty())
    }
}
