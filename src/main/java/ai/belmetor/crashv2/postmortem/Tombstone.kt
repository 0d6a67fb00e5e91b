package ai.belmetor.crashv2.postmortem

import ai.belmetor.core.client.EventId
import ai.belmetor.core.postmortem.TraceSource

/** Lazy descriptor for one crash payload on disk. */
internal class Tombstone(
    val id: EventId,
    val occurredAt: Long,
    val type: CrashType,
    val trace: TraceSource?,
)
