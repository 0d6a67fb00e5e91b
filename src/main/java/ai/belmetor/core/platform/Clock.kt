package ai.belmetor.core.platform

/**
 * Injectable clock, so tests can drive a fake.
 */
public interface Clock {
    /** Time in microseconds; by default [nanoTime] converted to microseconds. */
    public val microTime: Long
        get() = nanoTime.nanoToMicro()

    /** Monotonic nanoseconds; for durations. */
    public val monotonicNanos: Long

    /** Time in nanoseconds. */
    public val nanoTime: Long
}
