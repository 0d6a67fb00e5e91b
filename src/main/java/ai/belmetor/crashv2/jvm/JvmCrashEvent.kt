package ai.belmetor.crashv2.jvm

import ai.belmetor.core.client.Event
import ai.belmetor.core.client.EventId
import ai.belmetor.core.client.EventType
import ai.belmetor.core.postmortem.TraceSource

/**
 * A captured Java/Kotlin unhandled exception, tagged [EventType.CRASH_JVM].
 */
internal class JvmCrashEvent(
    id: EventId,
    occurredAt: Long,
    trace: TraceSource?,
) : Event(
    EventType.CRASH_JVM,
    occurredAt,
    id,
    trace,
    true,
)
