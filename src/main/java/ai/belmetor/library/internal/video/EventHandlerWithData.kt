package ai.belmetor.library.internal.video

/**
 * Handler of one named event of [ScreenRecordingServiceEventBus].
 */
fun interface EventHandlerWithData {
    fun handleEventWithData(data: ScreenRecordingServiceData)
}
