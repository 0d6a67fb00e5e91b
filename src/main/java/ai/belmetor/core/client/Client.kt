package ai.belmetor.core.client

import ai.belmetor.core.session.SessionInfo

/**
 * Abstraction over the Client used by the routing layer.
 *
 * The routing layer calls [captureTerminalEvent] for terminal events.
 * No session management, no ID generation. always receives a fully-formed [SessionInfo].
 */
internal interface Client {
    /**
     * Capture a terminal event. Composes DataHub block + primary envelope.
     *
     * @param event A fully-populated Event. Client attaches payload + trace and enqueues.
     * @param context A fully-formed [SessionInfo] for this event.
     * @return `true` if envelope was enqueued, `false` if an error occurred.
     */
    fun captureTerminalEvent(
        event: Event,
        context: SessionInfo,
    ): Boolean

    /**
     * Capture a session lifecycle event.
     * Stamps the SessionInfo into the bundle, enqueues block + SESSION_END envelope.
     *
     * @return true if the envelope was enqueued, false on error.
     */
    fun captureSession(
        event: SessionEvent,
        context: SessionInfo,
    ): Boolean = false

    /**
     * Capture an event against the current SessionInfo.
     */
    fun captureEvent(event: Event) { /* no-op — override in ClientImpl */ }

    /**
     * Heartbeat trigger — drains the live-only DataHub scope and enqueues it
     * as a block envelope via Transport.
     *
     * Runs on dataExecutor, in order with captureEvent calls.
     * Skips if the client is shut down, there is no current session, or DataHub is empty.
     */
    fun drainLiveData() { /* no-op -- override in ClientImpl */ }

    /**
     * Shut down the client and the underlying transport pipeline.
     */
    fun shutdown()
}
