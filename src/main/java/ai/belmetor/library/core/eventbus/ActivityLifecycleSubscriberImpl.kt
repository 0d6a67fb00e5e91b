/*
 * Forwards activity lifecycle events from CurrentActivityLifeCycleEventBus to the matching method
 * of a DefaultActivityLifeCycleEventHandler. subscribe() registers at most once and keeps the
 * returned disposable. unsubscribe() disposes it and clears the field, so a later subscribe() can
 * register again. Both calls lock on the instance.
 */
package ai.belmetor.library.core.eventbus

import ai.belmetor.library.core.eventbus.eventpublisher.IBGDisposable
import ai.belmetor.library.tracking.ActivityLifeCycleEvent

class ActivityLifecycleSubscriberImpl(
    private val eventsHandler: DefaultActivityLifeCycleEventHandler
) : ActivityLifecycleSubscriber {

    private fun handleEvent(lifeCycleEvent: ActivityLifeCycleEvent) {
        // Events with no mapped handler method fall to the empty else branch and are ignored.
        when (lifeCycleEvent) {
            ActivityLifeCycleEvent.STARTED -> eventsHandler.handleActivityStarted()
            ActivityLifeCycleEvent.CREATED -> eventsHandler.handleActivityCreated()
            ActivityLifeCycleEvent.RESUMED -> eventsHandler.handleActivityResumed()
            ActivityLifeCycleEvent.PAUSED -> eventsHandler.handleActivityPaused()
            ActivityLifeCycleEvent.STOPPED -> eventsHandler.handleActivityStopped()
            ActivityLifeCycleEvent.DESTROYED -> eventsHandler.handleActivityDestroyed()
            else -> {}
        }
    }

    private var disposable: IBGDisposable? = null

    override fun subscribe() {
        synchronized(this) {
            // This guard stops repeated subscribe() calls from adding a second bus subscription,
            // which would deliver every event to the handler twice.
            if (disposable == null) {
                disposable =
                    CurrentActivityLifeCycleEventBus.subscribe(::handleEvent)
            }
        }
    }

    override fun unsubscribe() {
        synchronized(this) {
            disposable?.dispose()
            disposable = null
        }
    }

}
