package ai.belmetor.crashv2.jvm

/**
 * Typed snapshot of `crashes.fatal.enabled` after BE × runtime resolution.
 * Owned by [TerminalJvmCrashesConfigurator]; consumed by [JvmFatalCrashDelegate].
 */
public data class TerminalJvmCrashesConfig(
    val enabled: Boolean,
)
