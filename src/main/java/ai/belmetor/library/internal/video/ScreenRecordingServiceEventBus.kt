/*
 * Routes screen recording service events by name, with at most one handler per name. Registering a
 * name again replaces its earlier handler. Posting a name with no handler does nothing.
 */
package ai.belmetor.library.internal.video

import ai.belmetor.library.util.BelmetorSDKLogger
import java.util.HashMap

object ScreenRecordingServiceEventBus {
    private val eventHandlers: MutableMap<String, EventHandlerWithData> = HashMap()

    @JvmStatic
    fun postEvent(eventName: String, data: ScreenRecordingServiceData) {
        val eventHandlerWithData = eventHandlers[eventName]
        try {
            // An exception thrown by the handler is logged under the BELMETOR-Core tag and not
            // rethrown, so the caller of postEvent never sees it.
            eventHandlerWithData?.handleEventWithData(data)
        } catch (e: Exception) {
            BelmetorSDKLogger.e("BELMETOR-Core", "Something went wrong while post event ", e)
        }
    }

    @JvmStatic
    fun registerHandler(eventName: String, eventHandler: EventHandlerWithData) {
        eventHandlers[eventName] = eventHandler
    }

    @JvmStatic
    fun unregisterHandler(eventName: String) {
        eventHandlers.remove(eventName)
    }
}
