package ai.belmetor.core.runtime

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Binds [UncaughtExceptionSink]s to the process's uncaught exceptions.
 */
public interface UncaughtExceptionBinder {
    /** Hands every later uncaught exception to [sink]. */
    public fun bind(sink: UncaughtExceptionSink)

    /** Stops handing exceptions to [sink]. */
    public fun unbind(sink: UncaughtExceptionSink)
}

/**
 * Installs one default uncaught-exception handler on the first [bind]; it hands the throwable to
 * the bound sinks and then to the handler that was installed before it.
 */
public class DefaultUncaughtExceptionBinder : UncaughtExceptionBinder {
    private val sinks = CopyOnWriteArrayList<UncaughtExceptionSink>()
    private var previous: Thread.UncaughtExceptionHandler? = null
    private var installed = false

    @Synchronized
    override fun bind(sink: UncaughtExceptionSink) {
        sinks.addIfAbsent(sink)
        if (installed) return
        installed = true
        previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            // A failing sink must not keep the throwable from the previous handler.
            sinks.forEach { runCatching { it.onUncaughtException(thread, throwable) } }
            previous?.uncaughtException(thread, throwable)
        }
    }

    override fun unbind(sink: UncaughtExceptionSink) {
        sinks.remove(sink)
    }
}
