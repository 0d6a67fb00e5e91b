package ai.belmetor.crashv2.postmortem

/**
 * Extractor for terminal OS exit metadata.
 */
internal interface OSExitInfoExtractor {
    /**
     * Return the OS-known exit records since [sinceTimestamp].
     */
    fun extractSince(sinceTimestamp: Long): List<OSExitInfoRecord>
}
