/*
 * Log lines the host app hands to the SDK, sent on to the SDK's logger.
 */
package ai.belmetor.library.logging

import ai.belmetor.library.util.BelmetorSDKLogger

object BelmetorLog {
    private const val TAG = "BelmetorLog"

    @JvmStatic
    fun d(message: String) = BelmetorSDKLogger.d(TAG, message)

    @JvmStatic
    fun i(message: String) = BelmetorSDKLogger.i(TAG, message)

    @JvmStatic
    fun e(message: String) = BelmetorSDKLogger.e(TAG, message)
}
