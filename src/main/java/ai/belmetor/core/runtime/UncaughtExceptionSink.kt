package ai.belmetor.core.runtime

/**
 * Receives a thread's uncaught exception before the previously installed handler runs.
 */
public interface UncaughtExceptionSink {
    public fun onUncaughtException(thread: Thread, throwable: Throwable)
}
