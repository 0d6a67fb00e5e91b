/*
 * Ties each crash type to the lowercase marker used in artifact filenames; JVM is the only type.
 */
package ai.belmetor.crashv2.postmortem

/**
 * Crash type, identified by its marker in a crash artifact filename.
 */
internal enum class CrashType(val marker: String) {
    JVM("jvm");

    companion object {
        /**
         * Scans the values in order and throws if no marker matches exactly.
         */
        fun fromMarker(marker: String): CrashType =
            values().firstOrNull { it.marker == marker }
                ?: throw IllegalArgumentException("Unknown crash type marker: $marker")
    }
}
