/*
 * Turns a context bundle, a JSON-serializable body and request keys into one Envelope.
 * buildEnvelope serializes the bundle and the payload to UTF-8 JSON bytes through the private
 * toByteArray helper. It wraps those bytes, the item kind and the trace resolution in a
 * BodyWriter, and derives the binary context from the same bundle through envelopeContextOf. The
 * idempotency key and fence come from the AssemblyKeys that envelopeKeysOrThrow builds, and
 * codecVersion is always null here. mapEventType picks the envelope type for a crash event.
 */
package ai.belmetor.core.client

import ai.belmetor.core.contexts.AppContext
import ai.belmetor.core.contexts.ContextBundle
import ai.belmetor.core.contexts.OsContext
import ai.belmetor.core.contexts.SdkContext
import ai.belmetor.core.serialization.JsonSerializable
import ai.belmetor.core.serialization.JsonStreamWriter
import ai.belmetor.core.session.SessionInfo
import ai.belmetor.core.transport.model.Envelope
import ai.belmetor.core.transport.model.EnvelopeContext
import ai.belmetor.core.transport.model.EnvelopeFence
import ai.belmetor.core.transport.model.EnvelopeType
import ai.belmetor.core.transport.model.DeliveryPriority
import ai.belmetor.core.transport.model.FenceSource
import ai.belmetor.core.transport.model.IdempotencyKey
import java.io.ByteArrayOutputStream
import java.io.OutputStreamWriter
import java.nio.charset.StandardCharsets

/**
 * Assembles a complete [Envelope] from its parts: the serialized contexts, the item body, the
 * request keys, the delivery priority and the trace resolution.
 */
internal fun buildEnvelope(
    jsonWriterFactory: JsonStreamWriter.StreamWriterFactory,
    type: EnvelopeType,
    contexts: ContextBundle,
    body: EnvelopeBody,
    keys: AssemblyKeys,
    priority: DeliveryPriority,
    trace: TraceResolution = TraceResolution.None,
): Envelope =
    Envelope(
        kind = type,
        body =
            BodyWriter(
                contextBytes = contexts.toByteArray(jsonWriterFactory),
                payloadType = body.itemType,
                payloadBytes = body.payload.toByteArray(jsonWriterFactory),
                trace = trace,
            ),
        context = envelopeContextOf(contexts),
        idempotencyKey = keys.idempotencyKey,
        codecVersion = null,
        priority = priority,
        fence = keys.fence,
    )

/**
 * Lifts the app, sdk, os and session contexts of the [ContextBundle] into the binary envelope context
 * ([EnvelopeContext]). A missing context yields empty strings for its fields.
 */
internal fun envelopeContextOf(contexts: ContextBundle): EnvelopeContext {
    // Each lookup uses a safe cast, so a missing entry or an entry of another type gives null
    // instead of throwing, and the fields built from it fall back to "".
    val app = contexts.get("app") as? AppContext
    val sdk = contexts.get("sdk") as? SdkContext
    val os = contexts.get("os") as? OsContext
    val session = contexts.get("session") as? SessionInfo
    // The app name fills appId, the sdk name fills sdkVersion and the os name fills osVersion;
    // osBuild is the decimal text of versionCode (34 gives "34"), and snapshotVersion alone stays
    // null rather than "" when the app context is absent.
    return EnvelopeContext.create(
        appId = app?.name ?: "",
        sdkVersion = sdk?.name ?: "",
        appVersion = app?.version ?: "",
        osVersion = os?.name ?: "",
        osBuild = os?.versionCode?.toString() ?: "",
        sessionId = session?.id ?: "",
        launchId = session?.launchId ?: "",
        snapshotVersion = app?.build,
    )
}

/**
 * Builds the request-level [AssemblyKeys] from the idempotency and fence origins.
 */
internal fun envelopeKeysOrThrow(
    idempotencyOrigin: String,
    fenceOrigin: String,
    isFenceMaster: Boolean = false,
): AssemblyKeys =
    AssemblyKeys(
        idempotencyKey = IdempotencyKey.from(idempotencyOrigin),
        fence = EnvelopeFence(FenceSource.from(fenceOrigin), isFenceMaster),
    )

/**
 * Maps a crash [EventType] to its envelope type.
 */
internal fun mapEventType(eventType: EventType): EnvelopeType =
    when (eventType) {
        // This when is an expression with no else branch, so it must be exhaustive, and a new
        // EventType value has to be mapped here before the code compiles.
        EventType.CRASH_ANR -> EnvelopeType.CRASH_ANR
        EventType.CRASH_FORCE_RESTART -> EnvelopeType.CRASH_ANDROID_USER_TERMINATION
        EventType.CRASH_JVM -> EnvelopeType.CRASH_FATAL
        EventType.CAUGHT_EXCEPTIONS -> EnvelopeType.CRASH_NON_FATAL
    }

/**
 * Serializes this value to a UTF-8 JSON byte array.
 */
private fun JsonSerializable.toByteArray(jsonWriterFactory: JsonStreamWriter.StreamWriterFactory): ByteArray =
    ByteArrayOutputStream().use { stream ->
        OutputStreamWriter(stream, StandardCharsets.UTF_8).use { w ->
            val jw = jsonWriterFactory.create(w)
            serialize(jw)
            // The JSON writer flushes its buffered output into w, and w then encodes its pending
            // characters into stream.
            jw.flush()
            w.flush()
        }
        // Runs after the inner use block has closed w, so every encoded byte is already in stream
        // when it is copied out.
        stream.toByteArray()
    }
