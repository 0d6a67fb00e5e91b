package ai.belmetor.crashv2.postmortem

import ai.belmetor.core.client.Event

/**
 * Result of a [TerminalEventDetector.detect] call.
 *
 * @property attributedToProcess the terminal event attributed to the end of the
 *   process, or null if none was found.
 * @property unattributed terminal events that are not attributed to the end of
 *   the process.
 */
internal data class DetectionResult(
    val attributedToProcess: Event?,
    val unattributed: List<Event>,
)
