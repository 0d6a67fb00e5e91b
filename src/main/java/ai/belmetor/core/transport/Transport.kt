package ai.belmetor.core.transport

import ai.belmetor.core.transport.model.Envelope

/**
 * Delivery pipeline handed in by the library's caller. [enqueue] streams the envelope body onto an
 * [EnvelopeSink] before it returns, so a body failure surfaces as its exception.
 */
interface Transport {
    fun enqueue(envelope: Envelope)

    fun shutdown()
}
