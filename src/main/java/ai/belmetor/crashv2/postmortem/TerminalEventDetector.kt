package ai.belmetor.crashv2.postmortem

import ai.belmetor.core.postmortem.PostmortemInput

/**
 * Detects whether the previous process ended with a terminal event.
 */
internal fun interface TerminalEventDetector {
    /**
     * @param input what was read from the previous process.
     */
    fun detect(input: PostmortemInput): DetectionResult
}
