/*
 * Wraps one OS-recorded ANR as a CRASH_ANR event that expects a trace, whose trace is opened
 * from the supplied stream factory on demand.
 */
package ai.belmetor.crashv2.anr

import ai.belmetor.core.client.Event
import ai.belmetor.core.client.EventId
import ai.belmetor.core.client.EventType
import ai.belmetor.core.postmortem.TraceSource
import ai.belmetor.core.serialization.JsonStreamWriter
import java.io.InputStream

/**
 * Event produced from a terminal ANR recorded by the OS. The trace is read lazily from the
 * OS-provided stream.
 */
internal class TerminalAnrEvent(
  id: EventId,
  occurredAt: Long,
  private val description: String?,
  private val isEarly: Boolean,
  osTrace: () -> InputStream?,
) : Event(
  eventType = EventType.CRASH_ANR,
  occurredAt = occurredAt,
  id = id,
  traceSource = object : TraceSource {
    /**
     * This calls the factory on each open, so every reader gets whatever stream it returns.
     */
    override fun open(): InputStream? = osTrace()
  },
  traceExpected = true,
) {
  // The ANR fields are written after the base fields, so they follow the shared event fields in
  // the JSON object.
  override fun serializeFields(writer: JsonStreamWriter) {
    super.serializeFields(writer)
    writer.name("ANR_message").let { if (description == null) it.nullValue() else it.value(description) }
    writer.name("anr_version").value("v2")
    writer.name("early_anr").value(isEarly)
  }
}
