/*
 * A crash event of the force-restart type that writes its relaunch window, in microseconds, after
 * the base event fields when serialized.
 */
package ai.belmetor.crashv2.forcerestart

import ai.belmetor.core.client.Event
import ai.belmetor.core.client.EventId
import ai.belmetor.core.client.EventType
import ai.belmetor.core.serialization.JsonStreamWriter

internal class ForceRestartEvent(
    id: EventId,
    occurredAt: Long,
    private val windowMicros: Long,
) : Event(EventType.CRASH_FORCE_RESTART, occurredAt, id, null, false) {
    override fun serializeFields(writer: JsonStreamWriter) {
        super.serializeFields(writer)
        writer.name("force_restart_window").value(windowMicros)
    }
}
