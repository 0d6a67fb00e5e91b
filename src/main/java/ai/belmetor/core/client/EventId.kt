/*
 * Encodes an event id as fixed-width hex of a timestamp and a pid, so equal inputs always give
 * equal ids.
 */
package ai.belmetor.core.client

import java.util.Locale

/**
 * Deterministic event id.
 *
 * Derived from an occurrence timestamp ([occurredAt]) and a process id ([pid]): two builds of the same
 * occurrence in the same process share the id. The hex form is the timestamp as a 16-char zero-padded
 * lowercase hex, followed by the `pid` as an 8-char hex.
 */
@JvmInline
internal value class EventId private constructor(val hex: String) {
    /**
     * Example: occurredAt 255 and pid 16 give "00000000000000ff00000010", 24 chars; Locale.ROOT
     * keeps the digits ASCII whatever the default locale is.
     */
    companion object {
        /**
         * The event id for an event that occurred at [occurredAt] in process [pid].
         */
        fun deterministic(occurredAt: Long, pid: Int): EventId =
            EventId(String.format(Locale.ROOT, "%016x%08x", occurredAt, pid))
    }
}
