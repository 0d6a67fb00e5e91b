package ai.belmetor.core.postmortem

import ai.belmetor.core.config.ResolvedConfig

/**
 * Input for [ProcessPostmortemAgent.detect]: the last seen config, the process ledger and the
 * current process info, each possibly null.
 */
data class PostmortemInput(
    val lastSeenConfig: ResolvedConfig?,
    val processLedger: ProcessLedger?,
    val currentProcess: CurrentProcessInfo?,
)
