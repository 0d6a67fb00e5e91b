/*
 * Caches delegate results per sinceTimestamp in a plain HashMap, so each distinct timestamp
 * reaches the delegate once.
 */
package ai.belmetor.crashv2.postmortem

internal class MemoizingOSExitInfoExtractor(private val delegate: OSExitInfoExtractor) : OSExitInfoExtractor {
    private val cache = HashMap<Long, List<OSExitInfoRecord>>()
    override fun extractSince(sinceTimestamp: Long): List<OSExitInfoRecord> =
        cache.getOrPut(sinceTimestamp) { delegate.extractSince(sinceTimestamp) }
}
