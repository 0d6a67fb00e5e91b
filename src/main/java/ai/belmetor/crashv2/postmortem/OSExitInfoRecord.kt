/*
 * Holds one OS exit record's fields, including an optional process state summary and its trace
 * stream.
 */
package ai.belmetor.crashv2.postmortem

import unnamed.TraceStream

internal class OSExitInfoRecord(
    val reason: Int,
    val pid: Int,
    val timestamp: Long,
    val importance: Int,
    val description: String?,
    val processStateSummary: ByteArray?,
    val traceStream: TraceStream,
)
