/*
 * Effective force-restart settings: the detection switch and the relaunch window in milliseconds.
 */
package ai.belmetor.crashv2.forcerestart

data class ForceRestartsConfig(
    val enabled: Boolean,
    val windowMillis: Long,
)
