package ai.belmetor.core.transport.model

enum class PayloadKind {
    CONTEXT, CRASH, STACKTRACE, SESSION,
    LIVE_LOGS, APM, MULTI_PURPOSE, LIVE_SCREENSHOTS, TOMBSTONE_LOGS, TOMBSTONE_SCREENSHOTS,
}

/** Header of one body frame: its payload kind and byte length. */
class FrameHeaders private constructor(val kind: PayloadKind, val length: Long) {
    object Factory {
        fun create(kind: PayloadKind, length: Long) = FrameHeaders(kind, length)

        fun create(kind: PayloadKind, length: Int) = create(kind, length.toLong())
    }

    companion object {
        val factory = Factory
    }
}
