/*
 * Mutable payload that bundles a context, a result code, a media projection intent and a sent flag
 * into one object, which is handed to the handler of a posted screen recording event.
 */
package ai.belmetor.library.internal.video

import android.content.Context
import android.content.Intent

class ScreenRecordingServiceData {
    var context: Context? = null
    var resultOk: Int? = null
    var mediaProjectionIntent: Intent? = null
    var isSent: Boolean? = null

    constructor() {}

    constructor(context: Context?, resultOk: Int?, mediaProjectionIntent: Intent?, isSent: Boolean?) {
        this.context = context
        this.resultOk = resultOk
        this.mediaProjectionIntent = mediaProjectionIntent
        this.isSent = isSent
    }
}
