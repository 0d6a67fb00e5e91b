/*
 * Turns an event's trace source into a byte count without keeping the trace. resolve picks the
 * path, countCappedBytes walks the stream when the source gives no known length, and present
 * applies the cap and reports any truncation. The class holds only the logger and recorder, with
 * no state kept between events.
 */
package ai.belmetor.core.client

import ai.belmetor.core.diagnostics.DiagnosticsRecorder
import ai.belmetor.core.diagnostics.reportException
import ai.belmetor.core.postmortem.TraceSource
import ai.belmetor.core.sdklogger.ILogger
import ai.belmetor.core.sdklogger.debug
import ai.belmetor.core.sdklogger.warn
import java.io.IOException
import java.io.InputStream

/**
 * One buffer is allocated per count pass and overwritten on each read, so memory stays at 8 KB
 * whatever the trace length.
 */
private const val TRACE_BUFFER_SIZE: Int = 8 * 1024 // 8 KB count-pass buffer (never accumulated)

/**
 * Resolves an [Event]'s [TraceSource] into a [TraceResolution]:
 *  - no trace source, or [TraceSource.open] returning `null` → [TraceResolution.None], or a
 *    [TraceExpectedMissingException] when [Event.traceExpected] is `true`;
 *  - [TraceSource.knownLength] non-null → no stream walk, the count is `min(knownLength, MAX_TRACE_BYTES)`;
 *  - otherwise the stream's bytes are counted **without buffering** the trace, capped at
 *    [MAX_TRACE_BYTES];
 *  - an [IOException] on open or during the count pass → [TraceExpectedMissingException] when
 *    `traceExpected`, else [TraceResolution.None], reported as `"trace-count-open-failed"` or
 *    `"trace-count-io"`.
 *
 * A count over the cap is truncated to [MAX_TRACE_BYTES] and reported as `"trace-truncated"`.
 *
 * @param logger SDK logger for trace resolution outcomes.
 * @param diagnostics where trace failures are reported.
 */
internal class TraceResolver(
    private val logger: ILogger,
    private val diagnostics: DiagnosticsRecorder,
) {
    /**
     * Counts the bytes in [stream] WITHOUT holding them, bounded by [MAX_TRACE_BYTES], and closes
     * the stream. The loop keeps reading while the count is `<= MAX_TRACE_BYTES`, so a stream longer
     * than the cap yields a count above it, which [present] reports as a truncation.
     */
    private fun countCappedBytes(stream: InputStream): Long {
        var realBytes = 0L
        // use closes the stream on break, on the throw below and on normal exit; an IOException
        // from close itself reaches resolve and is handled like a read failure.
        stream.use {
            val buf = ByteArray(TRACE_BUFFER_SIZE)
            // With full 8 KB reads, a stream of exactly 15,728,640 bytes needs 1920 reads, stays
            // at the cap, then hits -1, so no truncation; a longer stream takes a 1921st read to
            // 15,736,832 and the loop stops.
            while (realBytes <= MAX_TRACE_BYTES) {
                // A read may return fewer than 8192 bytes, so the count advances by n rather than
                // by the buffer size.
                val n = it.read(buf)
                if (n == -1) break
                // This throw goes to resolve's IOException handler, so it ends as None or as a
                // TraceExpectedMissingException.
                if (n == 0) {
                    // A 0-byte read would never make progress; treat it as a stream failure.
                    throw IOException("TraceSource produced a 0-byte read during the count pass")
                }
                realBytes += n
            }
        }
        // The result can exceed the cap by at most one buffer, 8192 bytes.
        return realBytes
    }

    /**
     * Builds the [TraceResolution.Present] for [realBytes], capped at [MAX_TRACE_BYTES]; an over-cap
     * count logs a warning and reports `"trace-truncated"`.
     */
    private fun present(realBytes: Long, source: TraceSource): TraceResolution.Present {
        val count = minOf(realBytes, MAX_TRACE_BYTES)
        // The check is strict, so a count equal to the cap is not reported; a knownLength of
        // 20,000,000 gives count 15,728,640 and one report.
        if (realBytes > MAX_TRACE_BYTES) {
            warn(logger, "LCQ-Core", "client",
                "Trace over ${MAX_TRACE_BYTES}B cap \u2014 truncating to $count bytes")
            // The area/operation extension joins these into the context "client-trace-truncated".
            diagnostics.reportException(
                throwable = RuntimeException("Trace over cap: bytes=$realBytes"),
                area = "client",
                operation = "trace-truncated",
            )
        }
        // Only the capped count and the source are kept here, never trace bytes.
        return TraceResolution.Present(count, source)
    }

    /**
     * Checks run in a fixed order: missing source, known length, open, null stream, count pass;
     * with traceExpected each failure throws instead of returning None.
     */
    fun resolve(event: Event): TraceResolution {
        val source = event.traceSource
        if (source == null) {
            if (event.traceExpected) {
                throw TraceExpectedMissingException("No trace source for a trace-expected event")
            }
            debug(logger, "LCQ-Core", "client", "No trace source \u2014 no trace resolved (None)")
            return TraceResolution.None
        }
        // knownLength fast path — no stream walk.
        source.knownLength?.let { return present(it, source) }
        // open declares FileNotFoundException, an IOException subclass, so it is caught here;
        // other exception types propagate to the caller.
        val stream = try {
            source.open()
        } catch (e: IOException) {
            // The throw comes before logging, so an expected trace that fails is neither logged
            // nor reported here.
            if (event.traceExpected) {
                throw TraceExpectedMissingException("TraceSource.open() threw on count pass", e)
            }
            warn(logger, "LCQ-Core", "client", "TraceSource.open() threw on count pass \u2014 no-trace mode")
            diagnostics.reportException(e, "client", "trace-count-open-failed")
            return TraceResolution.None
        }
        // A null stream is handled like a missing source, logged at debug and never sent to
        // diagnostics.
        if (stream == null) {
            if (event.traceExpected) {
                throw TraceExpectedMissingException("TraceSource.open() returned null")
            }
            debug(logger, "LCQ-Core", "client", "TraceSource.open() returned null \u2014 no trace resolved (None)")
            return TraceResolution.None
        }
        // Count pass: MUST NOT buffer the trace — count bytes as they pass through, capped.
        val realBytes = try {
            countCappedBytes(stream)
        } catch (e: IOException) {
            if (event.traceExpected) {
                throw TraceExpectedMissingException("TraceSource IOException on count pass", e)
            }
            warn(logger, "LCQ-Core", "client", "TraceSource IOException on count pass \u2014 no-trace mode")
            // Reported with the context "client-trace-count-io", which also covers close failures
            // and 0-byte reads.
            diagnostics.reportException(e, "client", "trace-count-io")
            return TraceResolution.None
        }
        return present(realBytes, source)
    }

    /**
     * MAX_TRACE_BYTES is 15 × 1024 × 1024, exactly 1920 buffers of 8 KB.
     */
    private companion object {
        /** Upper bound (15 MB) on the bytes counted for a trace. */
        const val MAX_TRACE_BYTES: Long = 15_728_640L
    }
}
