package ai.belmetor.core.platform

/**
 * [Clock] of this device: wall time from [System.currentTimeMillis], durations from
 * [System.nanoTime].
 */
public class DeviceClock : Clock {
    override val monotonicNanos: Long
        get() = System.nanoTime()

    override val nanoTime: Long
        get() = System.currentTimeMillis() * 1_000_000L
}

/** Nanoseconds to whole microseconds. */
public fun Long.nanoToMicro(): Long = this / 1_000L
