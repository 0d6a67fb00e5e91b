package ai.belmetor.core.postmortem

/**
 * Snapshot of the current process: its importance and its start time in epoch microseconds.
 */
data class CurrentProcessInfo(val importance: Int, val startEpochMicros: Long)
