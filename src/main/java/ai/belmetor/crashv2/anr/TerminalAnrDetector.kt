/*
 * Converts the OS exit records of a past process into ANR events for a postmortem pass. detect
 * first lets the configurator resolve the last seen config, then stops if the effective flag is
 * off or there is no process ledger. Otherwise it asks the extractor for records since the ledger
 * timestamp and keeps only ANRs with a positive pid. Each kept record goes through toEvent, and
 * the result splits into one primary event plus early events.
 */
package ai.belmetor.crashv2.anr

import ai.belmetor.core.client.Event
import ai.belmetor.core.client.EventId
import ai.belmetor.core.config.Configurator
import ai.belmetor.core.postmortem.PostmortemInput
import ai.belmetor.core.sdklogger.ILogger
import ai.belmetor.core.sdklogger.debug
import ai.belmetor.crashv2.postmortem.DetectionResult
import ai.belmetor.crashv2.postmortem.OSExitInfoExtractor
import ai.belmetor.crashv2.postmortem.OSExitInfoRecord
import ai.belmetor.crashv2.postmortem.TerminalEventDetector
import android.app.ApplicationExitInfo

/**
 * Detects terminal ANR events from OS exit records newer than the ledger's sinceTimestamp.
 *
 * The record matching the ledger's PID becomes the primary event; all other ANR records are
 * reported as early ANR events.
 */
internal class TerminalAnrDetector(
  private val extractor: OSExitInfoExtractor,
  private val logger: ILogger,
  private val configurator: Configurator<TerminalAnrsConfig> = TerminalAnrsConfigurator(),
) : TerminalEventDetector {

  /**
   * The id depends only on the record's timestamp and pid, and the trace stream is handed over
   * without being opened here.
   */
  private fun toEvent(rec: OSExitInfoRecord, isEarly: Boolean): Event {
    return TerminalAnrEvent(
      id = EventId.deterministic(occurredAt = rec.timestamp, pid = rec.pid),
      occurredAt = rec.timestamp,
      description = rec.description,
      isEarly = isEarly,
      osTrace = rec.traceStream,
    )
  }

  override fun detect(input: PostmortemInput): DetectionResult {
    // Resolving comes before the gate so a config seen in this input can turn the subtype off;
    // when lastSeenConfig is null, the configurator keeps its earlier state.
    input.lastSeenConfig?.let { configurator.resolve(it) }
    if (!configurator.current.effectiveEnabled) {
      debug(logger, "LCQ-CR", "crashes", "Terminal ANR subtype gate disabled")
      return DetectionResult(attributedToProcess = null, unattributed = emptyList())
    }

    // Without a ledger there is no timestamp or pid to match, so the result is empty.
    val ledger = input.processLedger ?: return DetectionResult(attributedToProcess = null, unattributed = emptyList())
    val allRecords = extractor.extractSince(ledger.sinceTimestamp)
    val targetPid = ledger.pid

    val anrRecords = allRecords
        .filter { it.reason == ApplicationExitInfo.REASON_ANR }
        .filter { it.pid > 0 }
        .filter { it.timestamp > ledger.sinceTimestamp }
        .sortedBy { it.timestamp }

    // The list is sorted, so this picks the earliest record with the ledger pid; any later record
    // with that pid becomes early.
    val targetRecord = anrRecords.find { it.pid == targetPid }
    val targetEvent = targetRecord?.let { toEvent(it, isEarly = false) }

    // The identity check drops only the chosen record; for example, pid 100 at t=5 and pid 200 at
    // t=3 with ledger pid 100 give primary t=5 and early [t=3].
    val earlyEvents = anrRecords.filter { it !== targetRecord }.map {
      toEvent(it, isEarly = true)
    }

    // Here 0 means nothing passed the filters, and then no log line is written.
    val totalDetected = earlyEvents.size + if (targetEvent != null) 1 else 0
    if (totalDetected > 0) {
      debug(logger, "LCQ-CR", "crashes", "Detected $totalDetected terminal ANR incident(s)")
    }

    return DetectionResult(attributedToProcess = targetEvent, unattributed = earlyEvents)
  }
}
