/*
 * Holds a fixed table from segment id to payload kind. resolve is a plain map lookup, so any
 * SegmentId outside the six entries, including values added to the enum later, yields null.
 */
package ai.belmetor.core.client

import ai.belmetor.core.datahub.SegmentId
import ai.belmetor.core.transport.model.PayloadKind

/**
 * Maps each DataHub segment id to the backend payload type its bytes are sent as. An id without a
 * mapping resolves to `null`, and [HubEnvelopeBridge] skips that segment.
 */
internal object SegmentItemMap {
    /**
     * Built once, when the object is first accessed; mapOf keeps one value per key, so a repeated
     * key would keep only its last pair.
     */
    private val map: Map<SegmentId, PayloadKind> =
        mapOf(
            SegmentId.LIVE_LOGS to PayloadKind.LIVE_LOGS,
            SegmentId.APM to PayloadKind.APM,
            SegmentId.MULTI_PURPOSE to PayloadKind.MULTI_PURPOSE,
            SegmentId.LIVE_SCREENSHOTS to PayloadKind.LIVE_SCREENSHOTS,
            SegmentId.TOMBSTONE_LOGS to PayloadKind.TOMBSTONE_LOGS,
            SegmentId.TOMBSTONE_SCREENSHOTS to PayloadKind.TOMBSTONE_SCREENSHOTS,
        )

    /** The payload type for [id], or `null` when no payload type is configured (skip the segment). */
    fun resolve(id: SegmentId): PayloadKind? = map[id]
}
