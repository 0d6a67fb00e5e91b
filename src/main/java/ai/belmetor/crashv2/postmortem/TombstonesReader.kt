package ai.belmetor.crashv2.postmortem

import ai.belmetor.core.client.EventId

/**
 * Access to tombstones on disk.
 *
 * @see TombstonesWriter
 */
internal interface TombstonesReader {
    /** Snapshot listing of every tombstone currently on disk. */
    fun readAll(): List<Tombstone>

    /**
     * Delete tombstones whose ids appear in [handedOff]. Tombstones not listed
     * are left untouched.
     */
    fun delete(handedOff: Set<EventId>)
}
