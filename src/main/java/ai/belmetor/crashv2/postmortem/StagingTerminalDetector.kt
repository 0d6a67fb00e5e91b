/*
 * Adds to a terminal event detector a cleanup step that takes the ids already handed off.
 */
package ai.belmetor.crashv2.postmortem

import ai.belmetor.core.client.EventId

/**
 * A [TerminalEventDetector] that, after detection, cleans up what it staged for the
 * given [handedOff] ids.
 */
internal interface StagingTerminalDetector : TerminalEventDetector {
    fun cleanup(handedOff: Set<EventId>)
}
