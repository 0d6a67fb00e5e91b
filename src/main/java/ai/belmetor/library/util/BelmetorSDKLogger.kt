/*
 * The SDK's static logger, handing each line on to the core ILogger.
 */
package ai.belmetor.library.util

import ai.belmetor.core.sdklogger.AndroidLogger
import ai.belmetor.core.sdklogger.ILogger

object BelmetorSDKLogger {
    /**
     * The logger lines are handed on to.
     */
    @JvmStatic
    var logger: ILogger = AndroidLogger()

    @JvmStatic
    fun v(tag: String, msg: String) = logger.v(tag, msg)

    @JvmStatic
    fun d(tag: String, msg: String) = logger.d(tag, msg)

    @JvmStatic
    fun i(tag: String, msg: String) = logger.i(tag, msg)

    @JvmStatic
    fun w(tag: String, msg: String) = logger.w(tag, msg)

    @JvmStatic
    fun e(tag: String, msg: String) = logger.e(tag, msg)

    @JvmStatic
    fun e(tag: String, msg: String, throwable: Throwable) = logger.e(tag, msg, throwable)
}
