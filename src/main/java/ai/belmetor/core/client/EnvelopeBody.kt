package ai.belmetor.core.client

import ai.belmetor.core.serialization.JsonSerializable
import ai.belmetor.core.transport.model.PayloadKind

/**
 * An envelope item body: the item type the body is emitted as, and its JSON serializer.
 */
internal class EnvelopeBody(val itemType: PayloadKind, val payload: JsonSerializable)
