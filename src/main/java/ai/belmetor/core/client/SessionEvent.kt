/*
 * Serializes one session record as a flat JSON object whose keys are always written in the same
 * order.
 */
package ai.belmetor.core.client

import ai.belmetor.core.serialization.JsonSerializable
import ai.belmetor.core.serialization.JsonStreamWriter

/** Session event JSON payload. */
internal class SessionEvent(
    val rawSessionId: String,
    val launchId: String,
    /** Session duration in microseconds. */
    val durationMicros: Long,
    /** Foreground start, or [FOREGROUND_START_BG_ONLY] when none is written. */
    val foregroundStartMicros: Long,
    /** Stitched-session flag. */
    val stitched: Boolean,
    val status: String,
) : JsonSerializable {

    override fun serialize(writer: JsonStreamWriter) {
        writer.beginObject()
        writer.name("raw_session_id").value(rawSessionId)
        writer.name("launch_id").value(launchId)
        // The value under "duration" is in microseconds.
        writer.name("duration").value(durationMicros)
        // -1 is a sentinel: a foregroundStartMicros of -1 omits foreground_start_time, so a
        // background-only session has five keys instead of six, while any other value, 0 included,
        // is written.
        if (foregroundStartMicros != FOREGROUND_START_BG_ONLY) {
            writer.name("foreground_start_time").value(foregroundStartMicros)
        }
        writer.name("stitched_session").value(stitched)
        writer.name("status").value(status)
        writer.endObject()
    }

    companion object {
        const val FOREGROUND_START_BG_ONLY = -1L
    }
}
