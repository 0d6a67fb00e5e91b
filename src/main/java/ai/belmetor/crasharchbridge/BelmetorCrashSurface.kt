package ai.belmetor.crasharchbridge

/** Host toggles of crash and ANR reporting. */
interface BelmetorCrashSurface {
    fun setAnrsEnabled(enabled: Boolean)

    fun setCrashReportingEnabled(enabled: Boolean)
}
