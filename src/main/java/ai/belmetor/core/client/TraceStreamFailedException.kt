package ai.belmetor.core.client

/**
 * Thrown when a trace stream fails; [cause] carries the original failure.
 */
internal class TraceStreamFailedException(message: String, cause: Throwable? = null) : Exception(message, cause)
