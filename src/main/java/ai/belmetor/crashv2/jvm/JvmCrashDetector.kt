/*
 * Reads the stored JVM-type tombstones and picks at most one terminal crash from them, measured
 * against the process ledger's since-timestamp. The newest crash after that timestamp is reported,
 * and every other JVM crash is returned as staged. The config gate is resolved from the input
 * before it is checked. Once the caller has handed events off, `cleanup` deletes those ids through
 * the same reader.
 */
package ai.belmetor.crashv2.jvm

import ai.belmetor.core.client.EventId
import ai.belmetor.core.config.Configurator
import ai.belmetor.core.sdklogger.ILogger
import ai.belmetor.core.sdklogger.debug
import ai.belmetor.crashv2.postmortem.CrashType
import ai.belmetor.crashv2.postmortem.DetectionResult
import ai.belmetor.crashv2.postmortem.StagingTerminalDetector
import ai.belmetor.crashv2.postmortem.TombstonesReader
import ai.belmetor.core.postmortem.PostmortemInput

/**
 * JVM terminal-crash subtype detector. Reads the JVM tombstones, gates on
 * [TerminalJvmCrashesConfig.enabled] and reports the newest crash that occurred after the
 * process ledger's since-timestamp; all other JVM crashes are passed on as staged.
 * A last-seen config in the input re-resolves the gate first.
 */
internal class JvmCrashDetector(
    private val reader: TombstonesReader,
    private val logger: ILogger,
    private val configurator: Configurator<TerminalJvmCrashesConfig> = TerminalJvmCrashesConfigurator(),
) : StagingTerminalDetector {

    override fun detect(input: PostmortemInput): DetectionResult {
        // This resolve runs before `current` is read, so a last-seen config in this input decides
        // the gate for this same call.
        input.lastSeenConfig?.let { configurator.resolve(it) }
        if (!configurator.current.enabled) {
            debug(logger, "LCQ-CR", "crashes", "JVM crash subtype gate disabled")
            return DetectionResult(null, emptyList())
        }
        // Without a ledger there is no timestamp to split on, so nothing is reported or staged.
        val ledger = input.processLedger ?: return DetectionResult(null, emptyList())

        val programCrashes = reader.readAll()
            .filter { it.type == CrashType.JVM }
            .map { JvmCrashEvent(it.id, it.occurredAt, it.trace) }

        // The strict `>` here and the `<=` below put each crash in exactly one list. With
        // since=100 and crashes at 90, 100, 150 and 200, postMortem holds 150 and 200, and
        // byMarker holds 90 and 100.
        val postMortem = programCrashes.filter { it.occurredAt > ledger.sinceTimestamp }

        val byMarker = programCrashes.filter { it.occurredAt <= ledger.sinceTimestamp }

        if (postMortem.size > 1) {
            debug(logger, "LCQ-CR", "crashes", "latch-invariant violation, count=${postMortem.size}")
        }
        // From the example, 200 wins. If occurredAt values are equal, `maxByOrNull` keeps the
        // first one in read order.
        val winner = postMortem.maxByOrNull { it.occurredAt }

        // Identity comparison removes only the winner object itself, so 150 is staged along with
        // 90 and 100.
        val staged = postMortem.filter { it !== winner }
        return DetectionResult(winner, staged + byMarker)
    }

    override fun cleanup(handedOff: Set<EventId>) {
        reader.delete(handedOff)
    }
}
