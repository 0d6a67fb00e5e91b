/*
 * Reads the exit reasons the OS recorded for this app from ActivityManager and turns those newer
 * than a given timestamp into OSExitInfoRecord values. Millisecond OS timestamps are scaled to
 * microseconds, both for the comparison and in the records.
 */
package ai.belmetor.crashv2.postmortem

import android.app.ActivityManager
import android.app.ApplicationExitInfo

internal class DefaultOSExitInfoExtractor(private val activityManager: ActivityManager) :
    OSExitInfoExtractor {

    private companion object {
        const val MICROS_PER_MILLI = 1_000L
    }

    override fun extractSince(sinceTimestamp: Long): List<OSExitInfoRecord> {
        // A null package, pid 0 and max 0 ask for every recorded exit of the calling app.
        val infos = activityManager.getHistoricalProcessExitReasons(null, 0, 0)
        return infos.asSequence()
            .filter { it.timestamp * MICROS_PER_MILLI > sinceTimestamp }
            .map { it.toRecord() }
            .toList()
    }

    private fun ApplicationExitInfo.toRecord() =
        OSExitInfoRecord(
            reason = reason,
            pid = pid,
            timestamp = timestamp * MICROS_PER_MILLI,
            importance = importance,
            description = description,
            processStateSummary = processStateSummary,
            traceStream = { traceInputStream },
        )
}
