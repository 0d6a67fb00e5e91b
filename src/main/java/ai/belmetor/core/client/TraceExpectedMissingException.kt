package ai.belmetor.core.client

/**
 * Raised when an event expects a trace but none is available.
 */
internal class TraceExpectedMissingException(message: String, cause: Throwable? = null) : Exception(message, cause)
