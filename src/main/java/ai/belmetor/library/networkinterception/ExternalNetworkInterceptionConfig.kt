/*
 * Tests URLs against exclusion regexes that are read from one comma-separated string.
 */
package ai.belmetor.library.networkinterception

object ExternalNetworkInterceptionConfig {
    @JvmField
    var excludedUrlPatternsRaw: String = ""

    /**
     * The split runs once, on first use, so excludedUrlPatternsRaw must be set before that. For
     * example, " a , ,b" yields ["a", "b"].
     */
    val excludedUrlPatterns: List<String> by lazy {
        excludedUrlPatternsRaw.split(",")
            .map { it.trim() }
            .filter { it.isNotEmpty() }
    }

    // Patterns that fail to compile are skipped
    private val compiledPatterns: List<Regex> by lazy {
        excludedUrlPatterns.mapNotNull { runCatching { Regex(it) }.getOrNull() }
    }

    @JvmStatic
    fun isUrlExcluded(url: String): Boolean =
        excludedUrlPatternsRaw.isNotEmpty() &&
            compiledPatterns.any { exc -> exc.containsMatchIn(url) }
}
