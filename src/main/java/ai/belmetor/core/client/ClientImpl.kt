/*
 * Assembles and enqueues envelopes for the transport. A capture builds a primary envelope from the
 * ContextsHub bundle with the SessionInfo attached, then builds a block envelope from a DataHub
 * scope drain. captureEvent and drainLiveData post their work to dataExecutor and read the session
 * from the SessionProvider, while captureTerminalEvent and captureSession run on the caller's
 * thread with a given SessionInfo. Every capture and drain entry point checks the shared
 * isShutdown flag first and turns unexpected throwables into a log line and a diagnostics report
 * instead of throwing. Primary and block failures are handled apart, so a failed block never
 * undoes an enqueued primary.
 */
package ai.belmetor.core.client

import ai.belmetor.core.contexts.ContextsHub
import ai.belmetor.core.datahub.DataHub
import ai.belmetor.core.diagnostics.DiagnosticsRecorder
import ai.belmetor.core.diagnostics.reportException
import ai.belmetor.core.sdklogger.ILogger
import ai.belmetor.core.sdklogger.debug
import ai.belmetor.core.sdklogger.error
import ai.belmetor.core.sdklogger.warn
import ai.belmetor.core.serialization.JsonStreamWriter
import ai.belmetor.core.session.SessionInfo
import ai.belmetor.core.session.SessionProvider
import ai.belmetor.core.threading.SerialExecutor
import ai.belmetor.core.transport.Transport
import ai.belmetor.core.transport.model.DeliveryPriority
import ai.belmetor.core.transport.model.Envelope
import ai.belmetor.core.transport.model.EnvelopeContext
import ai.belmetor.core.transport.model.EnvelopeFence
import ai.belmetor.core.transport.model.EnvelopeKind
import ai.belmetor.core.transport.model.FenceSource
import ai.belmetor.core.transport.model.IdempotencyKey
import ai.belmetor.core.transport.model.PayloadKind
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Wires all SDK subsystems for envelope assembly.
 *
 * On terminal event capture:
 * 1. Attaches SessionInfo to ContextsHub (always non-null from routing layer)
 * 2. Builds and enqueues the primary envelope
 * 3. Drains the block scope from DataHub via DataBatch.writeTo(bridge)
 * 4. Enqueues the block as a separate envelope
 *
 * On shutdown: delegates to Transport.shutdown()
 *
 * Stateful: the shutdown guard is an instance-level field.
 */
internal class ClientImpl(
    private val transport: Transport,
    private val dataHub: DataHub,
    private val sessionContextProvider: SessionProvider,
    private val contextsHub: ContextsHub,
    private val dataExecutor: SerialExecutor,
    private val logger: ILogger,
    private val diagnostics: DiagnosticsRecorder,
    private val jsonWriterFactory: JsonStreamWriter.StreamWriterFactory = JsonStreamWriter.DefaultStreamWriterFactory(),
    private val traceResolver: TraceResolver =
        TraceResolver(
            logger,
            diagnostics,
        ),
) : Client {
    /**
     * This flag is shared across threads: shutdown sets it once, and every capture and drain reads
     * it at its start. AtomicBoolean makes the value visible on dataExecutor's thread and lets
     * compareAndSet pick a single winner.
     */
    private val isShutdown = AtomicBoolean(false)

    /**
     * These are DataHub scope ids: scope 1 is drained by heartbeats and session captures, and
     * scope 3 only by event captures through doCapture.
     */
    private companion object {
        @Deprecated("v2 writes context inline in primary envelope; DataHub scope 1 is empty")
        const val LIVE_ONLY_SCOPE = 1

        @Deprecated("v2 writes context inline in primary envelope; DataHub scope 1 is empty")
        const val BLOCK_SCOPE = 3
    }

    /**
     * The call returns at once and the capture runs on dataExecutor; the Boolean from doCapture is
     * not passed back to the caller.
     */
    override fun captureEvent(event: Event) {
        dataExecutor.execute {
            val result =
                runCatching {
                    if (isShutdown.get()) {
                        debug(logger, "LCQ-Core", "client", "captureEvent after shutdown \u2014 no-op")
                        // return@execute leaves the whole executor task, so nothing reaches the
                        // onFailure handler below; this is a quiet no-op, not a failure.
                        return@execute
                    }

                    val sessionInfo =
                        sessionContextProvider.current() ?: run {
                            debug(
                                logger,
                                "LCQ-Core",
                                "client",
                                "captureEvent with no current session \u2014 dropping ${event.id}",
                            )
                            return@execute
                        }

                    doCapture(event, sessionInfo)
                }

            // This catches anything doCapture or the provider threw, including Errors, since
            // runCatching catches Throwable; the failure is logged and reported, never rethrown
            // into the executor.
            result.onFailure { error ->
                error(logger, "LCQ-Core", "client", "Unexpected exception in captureEvent", error)
                diagnostics.reportException(error, "client", "capture-event-unexpected", 1)
            }
        }
    }

    override fun captureSession(
        event: SessionEvent,
        context: SessionInfo,
    ): Boolean {
        // The diagnostics trace is ended in the finally block. That block also runs on the early
        // return false paths inside runCatching, because those are non-local returns from this
        // function.
        val trace = diagnostics.startTrace("phx-client-session-capture")
        return try {
            val result =
                runCatching {
                    if (isShutdown.get()) {
                        debug(logger, "LCQ-Core", "client", "captureSession after shutdown \u2014 no-op")
                        return false
                    }

                    val contexts =
                        contextsHub
                            .bundle()
                            .attach("session", context)
                    // No event id — use SessionInfo.id for both keys.
                    val keys =
                        try {
                            // Invalid keys abort before any DataHub scope is drained or any
                            // envelope is enqueued; the third argument is true here, unlike in
                            // doCapture.
                            envelopeKeysOrThrow(context.id, context.id, true)
                        } catch (e: IllegalArgumentException) {
                            error(
                                logger,
                                "LCQ-Core",
                                "client",
                                "Envelope keys invalid — discarding session ${context.id}",
                                e,
                            )
                            diagnostics.reportException(e, "client", "session-keys-invalid", 1)
                            return false
                        }

                    // The live-only scope is drained before SESSION_END is built, so its block
                    // envelope is enqueued first. The fence keeps the key's source but forces
                    // isFlush to false, and a block failure is handled inside enqueueBlock without
                    // stopping SESSION_END.
                    enqueueBlock(
                        ClientImpl.LIVE_ONLY_SCOPE,
                        envelopeContextOf(contexts),
                        EnvelopeFence(keys.fence.source, isFlush = false),
                    )

                    val envelope =
                        buildEnvelope(
                            jsonWriterFactory,
                            EnvelopeKind.SESSION_END,
                            contexts,
                            EnvelopeBody(PayloadKind.SESSION, event),
                            keys,
                            DeliveryPriority.HIGH,
                        )

                    // Its Boolean becomes the runCatching result and therefore the return value of
                    // captureSession.
                    enqueueSessionEnd(envelope)
                }

            // Only throwables escaping the steps above land here; the early returns bypass this
            // handler.
            result.getOrElse { error ->
                error(logger, "LCQ-Core", "client", "Unexpected exception in captureSession", error)
                diagnostics.reportException(error, "client", "session-capture-unexpected", 1)
                false
            }
        } finally {
            trace.end()
        }
    }

    /**
     * doCapture runs synchronously on the caller's thread, unlike in captureEvent, so the caller
     * learns whether the primary envelope was enqueued; the block envelope's outcome does not
     * change the result.
     */
    override fun captureTerminalEvent(
        event: Event,
        context: SessionInfo,
    ): Boolean {
        val result =
            runCatching {
                if (isShutdown.get()) {
                    debug(logger, "LCQ-Core", "client", "captureTerminalEvent after shutdown \u2014 no-op")
                    return false
                }

                doCapture(event, context)
            }

        // Any throwable from doCapture, including the IOException it declares, maps to false after
        // a log line and a diagnostics report.
        return result.getOrElse { error ->
            error(logger, "LCQ-Core", "client", "Unexpected exception in captureTerminalEvent", error)
            diagnostics.reportException(error, "client", "capture-unexpected", 1)
            false
        }
    }

    /**
     * The heartbeat drain is queued on dataExecutor and reads the session when the task runs. No
     * envelope is produced when scope 1 holds no data, since enqueueBlock checks hasData first.
     */
    override fun drainLiveData() {
        dataExecutor.execute {
            val result =
                runCatching {
                    if (isShutdown.get()) {
                        debug(logger, "LCQ-Core", "client", "drainLiveData after shutdown \u2014 no-op")
                        return@execute
                    }

                    val sessionInfo =
                        sessionContextProvider.current() ?: run {
                            debug(
                                logger,
                                "LCQ-Core",
                                "client",
                                "drainLiveData with no current session \u2014 skipping live drain",
                            )
                            return@execute
                        }

                    // The bundle snapshot with the session attached becomes the block envelope's
                    // context.
                    val contexts =
                        contextsHub
                            .bundle()
                            .attach("session", sessionInfo)

                    // No event payload — use SessionInfo.id as fence source; isFlush=false.
                    val fence = EnvelopeFence(FenceSource.from(sessionInfo.id), isFlush = false)

                    // Heartbeat: LIVE_DATA scope only. Scope 3 (BLOCK) rides exclusively
                    // with event-capture drains; pulling it here would
                    // prematurely consume entries that belong to the next captured event.
                    enqueueBlock(
                        ClientImpl.LIVE_ONLY_SCOPE,
                        envelopeContextOf(contexts),
                        fence,
                    )
                }

            // Failures are logged and reported here, and the task then ends normally instead of
            // throwing.
            result.onFailure { error ->
                error(logger, "LCQ-Core", "client", "Unexpected exception in drainLiveData", error)
                diagnostics.reportException(error, "client", "live-drain-unexpected", 1)
            }
        }
    }

    /**
     * compareAndSet lets only the first caller, across all threads, shut the transport down;
     * repeated calls do nothing and log nothing.
     */
    override fun shutdown() {
        if (isShutdown.compareAndSet(false, true)) {
            transport.shutdown()
            debug(logger, "LCQ-Core", "client", "Client shutdown")
        }
    }

    @Throws(IOException::class)
    private fun doCapture(
        event: Event,
        context: SessionInfo,
    ): Boolean {
        // The trace is ended in finally on every exit, including the early return false when keys
        // are invalid or an expected trace is missing.
        val trace = diagnostics.startTrace("phx-client-capture")
        return try {
            val contexts =
                contextsHub
                    .bundle()
                    .attach("session", context)
            // The envelope context is built once here and reused for the block envelope; the
            // primary receives the raw contexts bundle through buildEnvelope instead.
            val envCtx = envelopeContextOf(contexts)

            val keys =
                try {
                    // Keys come from the event id and the session id. A rejected key drops the
                    // event before trace resolution, so no DataHub scope is touched.
                    envelopeKeysOrThrow(event.id.hex, context.id, false)
                } catch (e: IllegalArgumentException) {
                    error(
                        logger,
                        "LCQ-Core",
                        "client",
                        "Envelope keys invalid — discarding event ${event.id}",
                        e,
                    )
                    diagnostics.reportException(e, "client", "event-keys-invalid", 1)
                    return false
                }

            // Primary-envelope payload resolution — captures carry a CRASH body.
            val resolution =
                try {
                    // Only TraceExpectedMissingException is caught here; any other throwable from
                    // resolve escapes doCapture to the caller's runCatching.
                    traceResolver.resolve(event)
                } catch (e: TraceExpectedMissingException) {
                    // The wire ALLOWS crash + stacktrace, but this
                    // event expected a trace and it never materialized. Rather than
                    // emit a half-info envelope, fail closed: drop the crash.
                    // The DataHub block was never drained, so nothing else leaks.
                    error(
                        logger,
                        "LCQ-Core",
                        "client",
                        "Trace expected but not received — discarding event ${event.id}",
                    )
                    diagnostics.reportException(e, "client", "trace-expected-missing", 1)
                    return false
                }

            // The event type chooses the envelope kind through mapEventType, while the payload
            // frame kind is always CRASH.
            val primary =
                buildEnvelope(
                    jsonWriterFactory,
                    mapEventType(event.eventType),
                    contexts,
                    EnvelopeBody(PayloadKind.CRASH, event),
                    keys,
                    DeliveryPriority.HIGH,
                    resolution,
                )

            // A failed primary returns false before the block scope is drained, so scope 3 data
            // stays in DataHub for a later capture.
            if (!enqueuePrimary(primary)) return false

            // Block envelope second. Errors here are logged
            // and reported, but do NOT block the primary that already succeeded.
            enqueueBlock(ClientImpl.BLOCK_SCOPE, envCtx, keys.fence)
            // This true reports the primary enqueue alone, whatever happened to the block.
            true
        } finally {
            trace.end()
        }
    }

    /**
     * Drains one DataHub scope into a BLOCK envelope with NORMAL priority. Exceptions after the
     * hasData check are handled inside, so callers see none from those steps.
     */
    private fun enqueueBlock(
        scope: Int,
        envCtx: EnvelopeContext,
        fence: EnvelopeFence,
    ) {
        // The precheck skips the drain entirely for an empty scope; a drain that still yields no
        // segments is caught below as ZeroSegmentDrainException.
        if (!dataHub.hasData(scope)) {
            debug(logger, "LCQ-Core", "client", "DataHub empty for block scope — skipping block envelope")
            return
        }

        try {
            val ticket = dataHub.drain(scope)
            val blockKey: IdempotencyKey =
                try {
                    // The ticket's key becomes the block's idempotency key; if it fails
                    // validation, the block is skipped and the ticket is never committed.
                    IdempotencyKey.from(ticket.key)
                } catch (e: IllegalArgumentException) {
                    error(
                        logger,
                        "LCQ-Core",
                        "client",
                        "Block batch id is not a valid idempotency key — skipping block",
                    )
                    // A new IllegalStateException is reported in place of the caught one, and the
                    // error log above carries no throwable.
                    diagnostics.reportException(
                        IllegalStateException(
                            "Block BatchId failed idempotency-key validation",
                        ),
                        "client",
                        "block-key-malformed",
                        1,
                    )
                    return
                }
            // codecVersion is left null for block envelopes, and the fence from the caller is used
            // as given.
            val blockEnvelope =
                Envelope(
                    kind = EnvelopeKind.BLOCK,
                    body = BlockBodyWriter(ticket, logger, diagnostics),
                    context = envCtx,
                    idempotencyKey = blockKey,
                    codecVersion = null,
                    priority = DeliveryPriority.NORMAL,
                    fence = fence,
                )
            transport.enqueue(blockEnvelope)
            // commit runs only after enqueue returns normally; if enqueue throws, the catch blocks
            // below run and the ticket is not committed.
            ticket.commit()
        } catch (e: ZeroSegmentDrainException) {
            // This is logged only as a warning, with no diagnostics report. BlockBodyWriter throws
            // it when the ticket wrote zero segments, and commit is skipped.
            warn(
                logger,
                "LCQ-Core",
                "client",
                "Drain emitted zero segments after hasData pre-check — block skipped",
            )
        } catch (e: Exception) {
            error(
                logger,
                "LCQ-Core",
                "client",
                "Block envelope enqueue failed — context degradation",
                e,
            )
            // Unlike the other reports in this class, no count argument is passed, so
            // reportException's own default applies.
            diagnostics.reportException(e, "client", "block-enqueue-failed")
        }
    }

    /**
     * The TraceStreamFailedException catch must stay before the Exception catch. Catch clauses are
     * tried in order, so the general clause would otherwise take it with the
     * primary-enqueue-failed tag.
     */
    private fun enqueuePrimary(envelope: Envelope): Boolean =
        try {
            transport.enqueue(envelope)
            true
        } catch (e: TraceStreamFailedException) {
            // No-crash-alone fallback: crash IS the trace.
            error(
                logger,
                "LCQ-Core",
                "client",
                "Trace stream failed mid-enqueue — discarding event (no crash-alone fallback)",
                e,
            )
            diagnostics.reportException(e, "client", "trace-stream-failed", 1)
            false
        } catch (e: Exception) {
            error(logger, "LCQ-Core", "client", "Primary envelope enqueue failed", e)
            diagnostics.reportException(e, "client", "primary-enqueue-failed", 1)
            false
        }

    /**
     * This follows the same pattern as enqueuePrimary without the trace-specific case; any
     * Exception maps to false with a session-end-enqueue-failed report.
     */
    private fun enqueueSessionEnd(envelope: Envelope): Boolean =
        try {
            transport.enqueue(envelope)
            true
        } catch (e: Exception) {
            error(
                logger,
                "LCQ-Core",
                "client",
                "SESSION_END envelope enqueue failed",
                e,
            )
            diagnostics.reportException(e, "client", "session-end-enqueue-failed", 1)
            false
        }
}
