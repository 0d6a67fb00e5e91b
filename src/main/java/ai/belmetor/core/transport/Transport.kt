package ai.belmetor.core.transport

import ai.belmetor.core.transport.model.Envelope

/**
 * Delivery pipeline; the phoenix start hands its client an [OutboxTransport]. [enqueue] streams
 * the envelope body onto an [EnvelopeSink] before it returns, so a body failure surfaces as its
 * exception.
 */
interface Transport {
    fun enqueue(envelope: Envelope)

    fun shutdown()
}
