/*
 * Streams a DataHub drain ticket as a block envelope body, counting segments through a
 * HubEnvelopeBridge and failing when the drain produced none.
 */
package ai.belmetor.core.client

import ai.belmetor.core.datahub.DataBatch
import ai.belmetor.core.diagnostics.DiagnosticsRecorder
import ai.belmetor.core.sdklogger.ILogger
import ai.belmetor.core.transport.EnvelopeSink
import ai.belmetor.core.transport.model.StreamableBody
import java.io.IOException

/** [StreamableBody] wrapper for a DataHub drain ticket — writes block segments onto the sink. */
class BlockBodyWriter(
    private val ticket: DataBatch,
    private val logger: ILogger,
    private val diagnostics: DiagnosticsRecorder,
) : StreamableBody {
    @Throws(ZeroSegmentDrainException::class, IOException::class)
    override fun writeTo(sink: EnvelopeSink) {
        // The bridge wraps the sink so that the segments the ticket writes can be counted.
        val counter = HubEnvelopeBridge(sink, logger, diagnostics)
        ticket.writeTo(counter)
        if (counter.segmentsStarted == 0) {
            throw ZeroSegmentDrainException()
        }
    }
}
