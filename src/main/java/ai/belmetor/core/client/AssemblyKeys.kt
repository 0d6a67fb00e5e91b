/*
 * Pairs an idempotency key with an envelope fence for one envelope assembly.
 */
package ai.belmetor.core.client

import ai.belmetor.core.transport.model.EnvelopeFence
import ai.belmetor.core.transport.model.IdempotencyKey

class AssemblyKeys(
    val idempotencyKey: IdempotencyKey,
    val fence: EnvelopeFence,
)
