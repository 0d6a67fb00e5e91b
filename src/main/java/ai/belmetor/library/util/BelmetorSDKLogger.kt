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
    val logger: ILogger = AndroidLogger()

    @JvmStatic
    fun d(tag: String, msg: String) = logger.d(tag, msg)

    @JvmStatic
    fun i(tag: String, msg: String) = logger.i(tag, msg)

    @JvmStatic
    fun w(tag: String, msg: String) = logger.w(tag, msg)

    @JvmStatic
    @JvmOverloads
    fun e(tag: String, msg: String, throwable: Throwable? = null) = if (throwable == null) logger.e(tag, msg) else logger.e(tag, msg, throwable)
}
