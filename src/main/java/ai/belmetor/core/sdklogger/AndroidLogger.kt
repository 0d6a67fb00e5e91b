/*
 * Passes each level straight to the matching android.util.Log call with the same tag and message,
 * with no filtering of its own.
 */
package ai.belmetor.core.sdklogger

import android.util.Log

/**
 * [ILogger] that writes to Android's [Log]; persist-level lines go out at info level.
 */
public class AndroidLogger : ILogger {
    override fun v(tag: String, msg: String) {
        Log.v(tag, msg)
    }

    override fun d(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    override fun i(tag: String, msg: String) {
        Log.i(tag, msg)
    }

    override fun w(tag: String, msg: String) {
        Log.w(tag, msg)
    }

    override fun e(tag: String, msg: String) {
        Log.e(tag, msg)
    }

    /**
     * Handing the throwable to Log makes it print the stack trace after the message.
     */
    override fun e(tag: String, msg: String, throwable: Throwable) {
        Log.e(tag, msg, throwable)
    }

    override fun p(tag: String, msg: String) {
        Log.i(tag, msg)
    }
}
