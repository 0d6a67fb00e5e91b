package ai.belmetor.core.postmortem

/**
 * Ledger entry for a process: its pid, a timestamp and its foreground transitions.
 */
data class ProcessLedger(val pid: Int, val sinceTimestamp: Long, val foregroundTransitions: ForegroundTransitions?)
