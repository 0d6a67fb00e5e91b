package ai.belmetor.core.postmortem

import ai.belmetor.core.client.EventId

/**
 * Detects events of a prior process from [PostmortemInput].
 */
internal interface ProcessPostmortemAgent {
    /** Detects the events for [input]. */
    fun detect(input: PostmortemInput): PostmortemResult

    /** Cleans up after the events identified by [handedOff] were handed off. */
    fun cleanup(handedOff: Set<EventId>)
}
