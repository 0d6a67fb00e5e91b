/*
 * Runs after a process has ended to decide which terminal event, if any, the previous process died
 * of. Each detector inspects the same PostmortemInput, and their results are merged so that one
 * attributed event is chosen by type precedence and time. Every other finding is reported as
 * unattributed. A master enable flag, refreshed from the last seen config at the start of each
 * run, can short-circuit detection. Failures of single detectors or of the whole run are logged
 * and reported to diagnostics instead of propagating, and cleanup lets staging detectors act on
 * the ids that were handed off.
 */
package ai.belmetor.crashv2.postmortem

import ai.belmetor.core.client.Event
import ai.belmetor.core.client.EventId
import ai.belmetor.core.client.EventType
import ai.belmetor.core.config.Configurator
import ai.belmetor.core.diagnostics.DiagnosticsRecorder
import ai.belmetor.core.diagnostics.reportException
import ai.belmetor.core.postmortem.PostmortemInput
import ai.belmetor.core.postmortem.PostmortemResult
import ai.belmetor.core.postmortem.ProcessPostmortemAgent
import ai.belmetor.core.sdklogger.ILogger
import ai.belmetor.core.sdklogger.debug
import ai.belmetor.core.sdklogger.error
import ai.belmetor.core.sdklogger.warn
import ai.belmetor.crashv2.CrashReportingConfig
import ai.belmetor.crashv2.CrashReportingConfigurator
import ai.belmetor.crashv2.anr.TerminalAnrDetector
import ai.belmetor.crashv2.forcerestart.ForceRestartDetector
import ai.belmetor.crashv2.jvm.JvmCrashDetector
import android.app.ActivityManager
import android.content.Context
import android.os.Build
import java.io.File

/**
 * masterConfigurator holds mutable state: detect resolves the latest config into it before reading
 * effectiveEnabled.
 */
internal class DefaultProcessPostmortemAgent(
    private val detectors: List<TerminalEventDetector>,
    private val logger: ILogger,
    private val diagnostics: DiagnosticsRecorder,
    private val masterConfigurator: Configurator<CrashReportingConfig> = CrashReportingConfigurator(),
) : ProcessPostmortemAgent {

    companion object {
        private const val TAG = "DefaultProcessPostmortemAgent"

        /**
         * A higher number wins attribution: a JVM crash outranks an ANR, which outranks a force
         * restart, which outranks caught exceptions.
         */
        private const val PRECEDENCE_CAUGHT_EXCEPTIONS = 0
        private const val PRECEDENCE_FORCE_RESTART = 1
        private const val PRECEDENCE_ANR = 2
        private const val PRECEDENCE_JVM = 3

        /**
         * The JVM detector is always present, but the ANR and force-restart detectors need API 30
         * (R) and a non-null extractor.
         */
        private fun defaultDetectors(
            osExtractor: OSExitInfoExtractor?,
            tombstoneReader: TombstonesReader,
            logger: ILogger,
            diagnostics: DiagnosticsRecorder,
        ): List<TerminalEventDetector> =
            buildList {
                add(JvmCrashDetector(tombstoneReader, logger))
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && osExtractor != null) {
                    // Both OS-based detectors get this same wrapper instance, so anything it keeps
                    // is shared between them.
                    val memoized = MemoizingOSExitInfoExtractor(osExtractor)
                    add(TerminalAnrDetector(memoized, logger))
                    add(ForceRestartDetector(memoized, logger, diagnostics))
                }
            }

        @JvmStatic
        fun create(
            context: Context,
            baseDir: File,
            logger: ILogger,
            diagnostics: DiagnosticsRecorder,
        ): ProcessPostmortemAgent {
            // This is null below API 30 or when the service is not an ActivityManager, and that
            // drops the OS-based detectors.
            val extractor =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    (context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)?.let {
                        DefaultOSExitInfoExtractor(it)
                    }
                } else {
                    null
                }
            val tombstoneReader =
                TombstonesVault
                    .DefaultFactory(
                        diagnostics = diagnostics,
                    ).forRecovery(baseDir)
            return DefaultProcessPostmortemAgent(
                detectors = defaultDetectors(extractor, tombstoneReader, logger, diagnostics),
                logger = logger,
                diagnostics = diagnostics,
            )
        }
    }

    /**
     * The when is an exhaustive expression, so adding an EventType value fails to compile until it
     * gets a precedence.
     */
    @Suppress("IfThenToElvis")
    private fun EventType.precedence(): Int =
        when (this) {
            EventType.CRASH_JVM -> PRECEDENCE_JVM
            EventType.CRASH_ANR -> PRECEDENCE_ANR
            EventType.CRASH_FORCE_RESTART -> PRECEDENCE_FORCE_RESTART
            EventType.CAUGHT_EXCEPTIONS -> PRECEDENCE_CAUGHT_EXCEPTIONS
        }

    override fun detect(input: PostmortemInput): PostmortemResult {
        // The trace is ended in finally, so it closes on every exit, including the early return
        // for a malformed ledger.
        val trace = diagnostics.startTrace("phx-crashes-postmortem")
        try {
            // Everything inside, including updateConfig, runs under runCatching so that any
            // throwable becomes EMPTY.
            return runCatching {
                    updateConfig(input)
                    // When disabled, cleanup runs with no handed-off ids and no detector is
                    // consulted.
                    if (!masterConfigurator.current.effectiveEnabled) {
                        debug(logger, "LCQ-CR", "crashes", "crashes.enabled master gate disabled")
                        cleanup(emptySet())
                        PostmortemResult.EMPTY
                    } else {
                        val snapshot = input.processLedger

                        // Without a ledger snapshot there is nothing to attribute, so the
                        // detectors are skipped.
                        if (snapshot == null) {
                            PostmortemResult.EMPTY
                        } else {
                            // A non-positive pid marks the snapshot as malformed.
                            if (snapshot.pid <= 0) {
                                error(
                                    logger,
                                    "LCQ-CR",
                                    "crashes",
                                    "Malformed ProcessLedger: pid=${snapshot.pid}",
                                )
                                diagnostics.reportException(
                                    IllegalArgumentException("Malformed ProcessLedger"),
                                    "crashes",
                                    "detect",
                                )
                                // Because runCatching is inline, this return leaves detect
                                // directly and bypasses getOrElse, while finally still ends the
                                // trace.
                                return PostmortemResult.EMPTY
                            }

                            // Each detector is isolated: one that throws yields an empty
                            // DetectionResult, so the others still count.
                            val rawResults =
                                detectors.map { detector ->
                                    runCatching { detector.detect(input) }
                                        .getOrElse { e ->
                                            val name =
                                                detector::class.simpleName
                                                    ?: detector::class.qualifiedName
                                                    ?: "UnknownDetector"
                                            error(
                                                logger,
                                                "LCQ-CR",
                                                "crashes",
                                                "Detector $name failed",
                                                e,
                                            )
                                            diagnostics.reportException(e, "crashes", "detect")
                                            DetectionResult(null, emptyList())
                                        }
                                }

                            // Example: a JVM crash at t=100 and an ANR at t=200 are both
                            // attributed, and the JVM crash wins because its precedence 3 beats 2,
                            // whatever the times.
                            val attributedCandidates = rawResults.mapNotNull { it.attributedToProcess }
                            // Highest precedence wins; among equal precedence the latest occurrence wins.
                            val primary =
                                attributedCandidates.maxWithOrNull(
                                    compareBy<Event>({ it.eventType.precedence() }, { it.occurredAt }),
                                )
                            // The log is written only when at least one candidate lost.
                            if (attributedCandidates.size > 1 && primary != null) {
                                val demoted =
                                    attributedCandidates
                                        .filter { it !== primary }
                                        .map { it.eventType }
                                debug(
                                    logger,
                                    "LCQ-CR",
                                    "crashes",
                                    "DefaultProcessPostmortemAgent: ${attributedCandidates.size} attributed candidates \u2014 ${primary.eventType} wins, demoted $demoted",
                                )
                            }
                            // Losing attributed candidates are added to the unattributed list so
                            // they are still reported.
                            val unattributed =
                                rawResults.flatMap { it.unattributed } +
                                    attributedCandidates.filter { it !== primary }

                            PostmortemResult(
                                attributedToProcess = primary,
                                unattributed = unattributed,
                            )
                        }
                    }
                }.getOrElse { top ->
                    error(logger, "LCQ-CR", "crashes", "Agent top-level failure", top)
                    // Normal-priority report; the caller always gets a result rather than an
                    // exception.
                    diagnostics.reportException(top, "crashes", "detect")
                    PostmortemResult.EMPTY
                }
        } finally {
            trace.end()
        }
    }

    @Suppress("kotlin:S2486", "PrintStackTrace", "TooGenericExceptionCaught", "SwallowedException")
    override fun cleanup(handedOff: Set<EventId>) {
        // Only StagingTerminalDetector implementations take part, and a failure in one does not
        // stop the rest.
        detectors
            .filterIsInstance<StagingTerminalDetector>()
            .forEach { detector ->
                runCatching { detector.cleanup(handedOff) }.onFailure { e ->
                    warn(logger, "LCQ-CR", "crashes", "cleanup failed; artifacts persist for re-detection")
                    diagnostics.reportException(e, "crashes", "cleanup")
                }
            }
    }

    private fun updateConfig(input: PostmortemInput) {
        // A null lastSeenConfig leaves the previously resolved config in place.
        input.lastSeenConfig?.let {
            masterConfigurator.resolve(it)
        }
    }
}
