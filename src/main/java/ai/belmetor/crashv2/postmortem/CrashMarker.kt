/*
 * Builds and parses crash artifact filenames of the form <24 lowercase hex event id>.<type
 * marker>.txt, keeping the event id, its occurrence timestamp and crash type together. of()
 * formats a name from an existing id, and parse() goes the other way, rebuilding the id from the
 * name's hex digits.
 */
package ai.belmetor.crashv2.postmortem

import ai.belmetor.core.client.EventId

internal class CrashMarker private constructor(
    val fileName: String,
    val eventId: EventId,
    val occurredAt: Long,
    val type: CrashType,
) {
    companion object {
        /**
         * Only lowercase hex and markers made of lowercase letters, digits or underscores match,
         * so a name with uppercase hex is rejected by parse.
         */
        private val PATTERN = Regex("^([0-9a-f]{24})\\.([a-z0-9_]+)\\.txt$")
        private const val HEX_RADIX = 16
        private const val EVENT_ID_HEX_LEN = 24
        private const val OCCURRED_AT_HEX_LEN = 16

        // The first 16 hex digits of an event id are its unsigned occurrence timestamp.
        private fun occurredAtOf(eventIdHex: String): Long =
            eventIdHex.substring(0, OCCURRED_AT_HEX_LEN).toULong(HEX_RADIX).toLong()

        fun of(id: EventId, type: CrashType): CrashMarker =
            CrashMarker("${id.hex}.${type.marker}.txt", id, occurredAtOf(id.hex), type)

        fun parse(fileName: String): CrashMarker {
            val m = PATTERN.matchEntire(fileName)
                ?: throw IllegalArgumentException("Not a crash-artifact filename (expected <24-hex>.<marker>.txt)")
            // A name that fits the pattern but has an unknown marker still throws here, from
            // fromMarker.
            val type = CrashType.fromMarker(m.groupValues[2])
            val eventIdHex = m.groupValues[1]
            val occurredAt = occurredAtOf(eventIdHex)
            // The last 8 hex digits are parsed unsigned and then reinterpreted as Int, so values
            // above Int.MAX_VALUE wrap, e.g. ffffffff becomes -1.
            val rand = eventIdHex.substring(OCCURRED_AT_HEX_LEN, EVENT_ID_HEX_LEN).toUInt(HEX_RADIX).toInt()
            return CrashMarker(fileName, EventId.deterministic(occurredAt, rand), occurredAt, type)
        }
    }
}
