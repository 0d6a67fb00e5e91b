package ai.belmetor.crasharchbridge

/** Host toggles of crash and ANR reporting. */
interface a {
    fun setAnrsEnabled(enabled: Boolean)

    fun setCrashReportingEnabled(enabled: Boolean)
}
