/*
 * Handles an uncaught exception by writing a JVM tombstone. It reads the time and pid once, builds
 * the event id from them, and lets the tombstones writer supply the stream that the formatter
 * fills. The nested fun interfaces allow pid, thread dump and main thread to be substituted. Their
 * defaults use Process.myPid, the main Looper and Thread.getAllStackTraces. `DefaultFactory` binds
 * the clock and formatter and takes the writer later, with default providers.
 */
package ai.belmetor.crashv2.jvm

import ai.belmetor.core.client.EventId
import ai.belmetor.core.platform.Clock
import ai.belmetor.core.runtime.UncaughtExceptionSink
import ai.belmetor.crashv2.postmortem.CrashType
import ai.belmetor.crashv2.postmortem.TombstonesWriter
import android.os.Looper
import android.os.Process

/**
 * Records an uncaught exception as a JVM tombstone. The event id is derived from the current
 * [Clock.microTime] and the [ProcessIdProvider]'s pid; injected providers supply the threads dump
 * and the main thread.
 */
internal class JvmCrashRecorder(
    private val formatter: JvmCrashFormatter,
    private val clock: Clock,
    private val writer: TombstonesWriter,
    private val pid: ProcessIdProvider = DefaultProcessIdProvider(),
    private val threadDump: ThreadsDumpProvider = DefaultThreadsDumpProvider(),
    private val mainThreadProvider: MainThreadProvider = DefaultMainThreadProvider(),
) : UncaughtExceptionSink {

    public override fun onUncaughtException(thread: Thread, throwable: Throwable) {
        try {
            // The time is read once, so the event id and the dump header carry the same value.
            val occurredAtMicros = clock.microTime
            val processId = pid.getProcessId()
            val id = EventId.deterministic(occurredAtMicros, processId)
            val mainThread = mainThreadProvider.mainThread()

            // The thread dump is taken inside the lambda, whenever the writer invokes it. The
            // crashing thread is passed as the handler received it.
            writer.write(id, CrashType.JVM) {
                formatter.format(outputStream(), throwable, threadDump.dump(), thread, mainThread, processId, occurredAtMicros)
            }
        } catch (e: Throwable) {
            // Recording failures must never escape the crash handler.
        }
    }

    public fun interface MainThreadProvider {
        public fun mainThread(): Thread?
    }

    public fun interface ProcessIdProvider {
        public fun getProcessId(): Int
    }

    public fun interface ThreadsDumpProvider {
        public fun dump(): Map<Thread, Array<StackTraceElement>>
    }

    public class DefaultFactory(
        private val clock: Clock,
        private val formatter: JvmCrashFormatter,
    ) : Factory {
        public override fun create(writer: TombstonesWriter): JvmCrashRecorder =
            JvmCrashRecorder(formatter = formatter, clock = clock, writer = writer)
    }

    public fun interface Factory {
        public fun create(writer: TombstonesWriter): JvmCrashRecorder
    }

    public class DefaultMainThreadProvider : MainThreadProvider {
        override fun mainThread(): Thread? = Looper.getMainLooper()?.thread
    }

    /**
     * The default argument evaluates `Process.myPid()` once, at construction, and every call
     * returns that value.
     */
    public class DefaultProcessIdProvider(private val processId: Int = Process.myPid()) : ProcessIdProvider {
        override fun getProcessId(): Int = processId
    }

    public class DefaultThreadsDumpProvider : ThreadsDumpProvider {
        override fun dump(): Map<Thread, Array<StackTraceElement>> = Thread.getAllStackTraces()
    }
}
