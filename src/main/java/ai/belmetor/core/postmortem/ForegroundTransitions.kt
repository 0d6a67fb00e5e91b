package ai.belmetor.core.postmortem

/**
 * Optional timestamps of the process entering and leaving the foreground.
 */
data class ForegroundTransitions(val enteredForegroundAt: Long?, val leftForegroundAt: Long?)
