/*
 * Defines the shared JSON shape of reported events: serialize wraps whatever serializeFields
 * writes in a single object, and subclasses can add fields after the
 * base three. attachmentsCount is mutable and read only when serializeFields runs, so a count set
 * after serialization does not show in output already written.
 */
package ai.belmetor.core.client

import ai.belmetor.core.postmortem.TraceSource
import ai.belmetor.core.serialization.JsonSerializable
import ai.belmetor.core.serialization.JsonStreamWriter

/**
 * Base for all reported events.
 *
 * Every event carries an [occurredAt] timestamp, an [id] and an [eventType] discriminator. The
 * `reported_at`, `id` and `attachments_count` fields are written here, once; a subclass appends its
 * own fields.
 *
 * [serialize] is `final` so the enclosing object is always written; a subclass implements
 * [serializeFields].
 */
internal abstract class Event(
    val eventType: EventType,
    val occurredAt: Long,
    val id: EventId,
    val traceSource: TraceSource?,
    val traceExpected: Boolean,
) : JsonSerializable {

    /**
     * Number of attachments wired for this event. Defaults to 0.
     */
    var attachmentsCount: Int = 0

    final override fun serialize(writer: JsonStreamWriter) {
        writer.beginObject()
        serializeFields(writer)
        writer.endObject()
    }

    /**
     * Writes this event's fields into the open object, before it is closed. Overriders should first
     * call `super.serializeFields(writer)` so the parent fields are written, then append their own.
     */
    open fun serializeFields(writer: JsonStreamWriter) {
        writer.name("reported_at").value(occurredAt)
        // The id is written as its hex string, not as the value class.
        writer.name("id").value(id.hex)
        writer.name("attachments_count").value(attachmentsCount.toLong())
    }
}
