/*
 * Postmortem detection result, with one shared value for when nothing is found.
 */
package ai.belmetor.core.postmortem

import ai.belmetor.core.client.Event

/**
 * Result of [ProcessPostmortemAgent.detect]: the event attributed to the process, if any, and the
 * unattributed events.
 */
internal data class PostmortemResult(val attributedToProcess: Event?, val unattributed: List<Event>) {
    companion object {
        /**
         * No attributed event and an empty list.
         */
        val EMPTY = PostmortemResult(attributedToProcess = null, unattributed = emptyList())
    }
}
