package ai.belmetor.core.client

/**
 * Area label used for log lines and diagnostics reports in this package.
 */
internal const val LOG_AREA = "client"
