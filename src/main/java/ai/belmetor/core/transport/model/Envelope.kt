package ai.belmetor.core.transport.model

import ai.belmetor.core.transport.EnvelopeSink
import java.io.IOException

/** One unit of delivery: its kind, a body streamed on enqueue, and its routing keys. */
class Envelope(
    val kind: EnvelopeKind,
    val body: StreamableBody,
    val context: EnvelopeContext,
    val idempotencyKey: IdempotencyKey,
    val codecVersion: Int?,
    val priority: DeliveryPriority,
    val fence: EnvelopeFence,
)

enum class EnvelopeKind { CRASH_FATAL, CRASH_NON_FATAL, CRASH_ANR, CRASH_ANDROID_USER_TERMINATION, SESSION_END, BLOCK }

/** The kind an event type maps to. */
typealias EnvelopeType = EnvelopeKind

enum class DeliveryPriority { HIGH, NORMAL }

/** An envelope body, written onto the transport's sink. */
fun interface StreamableBody {
    @Throws(IOException::class)
    fun writeTo(sink: EnvelopeSink)
}

/** App, sdk, os and session fields carried beside the body. */
class EnvelopeContext(
    val appId: String,
    val sdkVersion: String,
    val appVersion: String,
    val osVersion: String,
    val osBuild: String,
    val sessionId: String,
    val launchId: String,
    val snapshotVersion: String?,
) {
    companion object {
        fun create(
            appId: String,
            sdkVersion: String,
            appVersion: String,
            osVersion: String,
            osBuild: String,
            sessionId: String,
            launchId: String,
            snapshotVersion: String?,
        ) = EnvelopeContext(appId, sdkVersion, appVersion, osVersion, osBuild, sessionId, launchId, snapshotVersion)
    }
}
