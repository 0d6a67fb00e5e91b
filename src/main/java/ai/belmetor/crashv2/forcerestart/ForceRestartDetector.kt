/*
 * Decides whether the previous process ended in a user-requested exit that was followed soon
 * enough by a foreground relaunch to count as a force restart. detect first refreshes the
 * configuration from the input. It then narrows the OS exit records to the ledger's pid and
 * applies a foreground-recency gate to that exit. Finally it checks that the current launch is in
 * the foreground and falls inside the configured window. Any failed gate or missing input returns
 * the shared EMPTY result, and only a fully passing exit produces a ForceRestartEvent.
 */
package ai.belmetor.crashv2.forcerestart

import ai.belmetor.core.client.EventId
import ai.belmetor.core.config.Configurator
import ai.belmetor.core.diagnostics.DiagnosticsRecorder
import ai.belmetor.core.diagnostics.reportException
import ai.belmetor.core.postmortem.ForegroundTransitions
import ai.belmetor.core.postmortem.PostmortemInput
import ai.belmetor.core.sdklogger.ILogger
import ai.belmetor.core.sdklogger.debug
import ai.belmetor.core.sdklogger.warn
import ai.belmetor.crashv2.postmortem.DetectionResult
import ai.belmetor.crashv2.postmortem.OSExitInfoExtractor
import ai.belmetor.crashv2.postmortem.OSExitInfoRecord
import ai.belmetor.crashv2.postmortem.TerminalEventDetector
import android.app.ActivityManager.RunningAppProcessInfo
import android.app.ApplicationExitInfo

internal class ForceRestartDetector(
    private val extractor: OSExitInfoExtractor,
    private val logger: ILogger,
    private val diagnostics: DiagnosticsRecorder,
    private val configurator: Configurator<ForceRestartsConfig> = ForceRestartsConfigurator(),
) : TerminalEventDetector {

    override fun detect(input: PostmortemInput): DetectionResult {
        // Resolving before reading current means this run uses the newest config; a null
        // lastSeenConfig keeps whatever the configurator last resolved.
        input.lastSeenConfig?.let { configurator.resolve(it) }
        val config = configurator.current
        if (!config.enabled) {
            debug(logger, "LCQ-CR", "crashes", "Force restarts gate disabled")
            return EMPTY
        }

        val processLedger = input.processLedger ?: return EMPTY
        val since = processLedger.sinceTimestamp
        // Keeps only user-requested exits with a positive pid and a timestamp strictly after the
        // ledger start, sorted oldest first so that the match below picks the earliest record.
        val candidates = extractor.extractSince(since)
            .asSequence()
            .filter { it.reason == ApplicationExitInfo.REASON_USER_REQUESTED }
            .filter { it.pid > 0 }
            .filter { it.timestamp > since }
            .sortedBy { it.timestamp }
            .toList()

        // Only a record whose pid equals the ledger's pid is attributable; if several share that
        // pid, the earliest one wins.
        val exit = candidates.firstOrNull { it.pid == processLedger.pid }
        if (exit == null) {
            debug(logger, "LCQ-CR", "crashes", "No attributable force-restart record")
            return EMPTY
        }
        // Every other candidate counts as dropped; for example, three candidates with one match
        // gives 2.
        val dropped = candidates.size - 1
        if (dropped > 0) {
            debug(logger, "LCQ-CR", "crashes", "Dropped $dropped unattributed force-restart record(s)")
        }

        if (!passesForegroundRecency(exit, processLedger.foregroundTransitions)) {
            debug(
                logger,
                "LCQ-CR",
                "crashes",
                "FG-recency gate rejected pid=${exit.pid} ts=${exit.timestamp}",
            )
            return EMPTY
        }

        val current = input.currentProcess
        if (current == null) {
            warn(logger, "LCQ-CR", "crashes", "CurrentProcessInfo missing; cannot validate relaunch window")
            diagnostics.reportException(IllegalStateException("CurrentProcessInfo missing"), "crashes", "detect")
            return EMPTY
        }
        if (current.importance != RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
            debug(
                logger,
                "LCQ-CR",
                "crashes",
                "Launch not foreground (importance=${current.importance}); not a user relaunch",
            )
            return EMPTY
        }
        // Both values are epoch microseconds: a start of 1_005_000_000 minus an exit of
        // 1_000_000_000 gives 5_000_000, which is 5 s.
        val deltaMicros = current.startEpochMicros - exit.timestamp
        if (deltaMicros <= 0L) {
            warn(logger, "LCQ-CR", "crashes", "Clock anomaly: process start precedes exit; dropping candidate")
            return EMPTY
        }
        // A 30_000 ms window becomes 30_000_000 µs, so the 5 s delta above passes; a delta exactly
        // equal to the window also passes because the comparison is strict.
        val windowMicros = config.windowMillis * MICROS_PER_MILLI
        if (deltaMicros > windowMicros) {
            debug(logger, "LCQ-CR", "crashes", "Relaunch outside window (delta=$deltaMicros)")
            return EMPTY
        }

        debug(logger, "LCQ-CR", "crashes", "Force restart detected pid=${exit.pid} ts=${exit.timestamp}")
        val occurredAtMicros = exit.timestamp
        // The id is derived only from the exit timestamp and pid.
        return DetectionResult(
            ForceRestartEvent(
                id = EventId.deterministic(occurredAtMicros, exit.pid),
                occurredAt = occurredAtMicros,
                windowMicros = config.windowMillis * MICROS_PER_MILLI,
            ),
            emptyList(),
        )
    }

    /**
     * Passes when the OS recorded the exit as foreground or foreground-service, when the app last
     * entered the foreground without leaving again, or when the exit came within 20 s after
     * leaving the foreground.
     */
    private fun passesForegroundRecency(
        exit: OSExitInfoRecord,
        transitions: ForegroundTransitions?,
    ): Boolean {
        if (exit.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND ||
            exit.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE
        ) return true
        // Zero or negative transition times are treated as absent.
        val fgAt = transitions?.enteredForegroundAt?.takeIf { it > 0L }
        val bgAt = transitions?.leftForegroundAt?.takeIf { it > 0L }
        // Entering the foreground after the last exit from it, or never leaving it, counts as
        // still being in the foreground at exit time.
        if (fgAt != null && (bgAt == null || fgAt > bgAt)) return true
        if (bgAt != null) {
            // With bgAt 100_000_000 and an exit at 115_000_000, delta is 15_000_000, which is
            // inside the inclusive 0..20_000_000 range; an exit before bgAt gives a negative delta
            // and fails.
            val delta = exit.timestamp - bgAt
            if (delta in 0..FG_GRACE_MICROS) return true
        }
        return false
    }

    private companion object {
        private const val TAG = "ForceRestartDetector"

        private const val MICROS_PER_MILLI = 1_000L

        // 20 seconds
        private const val FG_GRACE_MICROS = 20_000_000L

        /**
         * A single shared no-event result is returned by every rejection path.
         */
        val EMPTY = DetectionResult(null, emptyList())
    }
}
