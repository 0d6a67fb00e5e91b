/*
 * Adapts DataHub listener callbacks into calls on an EnvelopeSink. startSegment resolves the
 * segment id through SegmentItemMap and either opens a framed segment on the sink or sets
 * skippingSegment, so that the following writePayload and endSegment calls do nothing.
 * skippingSegment is the only state shared between callbacks, so the code relies on each segment
 * arriving as start, writes, end, one segment at a time. Anomalies go only to the logger and to
 * diagnostics, never to the sink.
 */
package ai.belmetor.core.client

import ai.belmetor.core.datahub.DataHubAnomaly
import ai.belmetor.core.datahub.DataHubListener
import ai.belmetor.core.datahub.SegmentId
import ai.belmetor.core.diagnostics.DiagnosticsRecorder
import ai.belmetor.core.diagnostics.reportException
import ai.belmetor.core.sdklogger.ILogger
import ai.belmetor.core.sdklogger.warn
import ai.belmetor.core.transport.EnvelopeSink
import ai.belmetor.core.transport.model.FrameHeaders
import java.io.IOException

/**
 * Bridges DataHub's [DataHubListener] callbacks onto an [EnvelopeSink].
 *
 * Forwards [startSegment]/[writePayload]/[endSegment] for every segment, except a segment whose id has
 * no backend payload type: that one is skipped whole, logged and reported to diagnostics.
 * [reportAnomaly] is observed, not forwarded: a quarantined partition is logged and reported.
 */
class HubEnvelopeBridge(
    private val sink: EnvelopeSink,
    private val logger: ILogger,
    private val diagnostics: DiagnosticsRecorder,
) : DataHubListener {
    /**
     * Number of segments forwarded to the sink.
     */
    var segmentsStarted: Int = 0
        /**
         * Only startSegment changes the count, and it is never reset.
         */
        private set

    /** True iff the current segment has no backend item type and is being skipped whole. */
    private var skippingSegment: Boolean = false

    override fun startSegment(id: SegmentId, contentLength: Long) {
        val kind = SegmentItemMap.resolve(id)
        // For an unknown id the sink receives nothing for this segment, not even frame headers.
        if (kind == null) {
            skippingSegment = true
            // Line breaks are removed so the id stays on a single log line.
            val safeId = id.tag().replace("\r", "").replace("\n", "")
            warn(logger, "LCQ-Core", LOG_AREA, "Unknown segment id=${safeId} — skipping")
            diagnostics.reportException(IllegalArgumentException("Unknown SegmentId: $safeId"), LOG_AREA, "start-segment", 0)
            return
        }
        // The flag is cleared here as well as in endSegment, so a known segment is forwarded even
        // if the previous skipped segment never got an endSegment call.
        skippingSegment = false
        // The count rises before the sink call, so it also includes a segment whose
        // sink.startSegment throws.
        segmentsStarted++
        sink.startSegment(FrameHeaders.factory.create(kind, contentLength))
    }

    /** Forwards the bytes unless the current segment is being skipped. */
    @Throws(IOException::class)
    override fun writePayload(buffer: ByteArray, offset: Int, length: Int) {
        // Bytes written while no segment is being skipped are passed on unchanged, with the same
        // offset and length.
        if (!skippingSegment) sink.write(buffer, offset, length)
    }

    /**
     * Closes the segment on the sink unless it is being skipped, then clears [skippingSegment].
     */
    override fun endSegment() {
        if (!skippingSegment) sink.endSegment()
        // The reset lets the next segment start in forwarding mode.
        skippingSegment = false
    }

    /** Logs and reports a quarantined partition; other anomalies are ignored. */
    override fun reportAnomaly(anomaly: DataHubAnomaly) {
        // Used as a statement with an else branch, so every other anomaly type is dropped without
        // logging.
        when (anomaly) {
            is DataHubAnomaly.PartitionQuarantined -> {
                // Line breaks are removed so the partition stays on a single log line.
                val partition = anomaly.partition().replace("\r", "").replace("\n", "")
                val bytesLost = anomaly.bytesLost()
                // Example: partition "p1" with bytesLost 42 logs "partition=p1 bytesLost=42"; with
                // bytesLost null the suffix is left out.
                warn(
                    logger, "LCQ-Core", LOG_AREA,
                    "DataHub partition quarantined: partition=$partition" +
                        if (bytesLost != null) " bytesLost=$bytesLost" else "",
                )
                diagnostics.reportException(
                    RuntimeException("Partition quarantined: $partition"),
                    LOG_AREA,
                    "partition-quarantined",
                    0,
                )
            }
            else -> Unit
        }
    }
}
