package ai.belmetor.core.transport.model

/** Deduplication key of an envelope: 1 to 64 chars of `[A-Za-z0-9_-]`. */
@JvmInline
value class IdempotencyKey private constructor(val value: String) {
    companion object {
        private val VALID = Regex("[A-Za-z0-9_-]{1,64}")

        /** @throws IllegalArgumentException when [value] is not a valid key. */
        fun from(value: String): IdempotencyKey {
            require(VALID.matches(value)) { "Invalid idempotency key: ${value.take(64)}" }
            return IdempotencyKey(value)
        }
    }
}

/** Origin that orders envelopes of one source. */
@JvmInline
value class FenceSource private constructor(val value: String) {
    companion object {
        fun from(origin: String) = FenceSource(origin)
    }
}

/** [isFlush] marks the envelope that closes its source. */
class EnvelopeFence(val source: FenceSource, val isFlush: Boolean)
