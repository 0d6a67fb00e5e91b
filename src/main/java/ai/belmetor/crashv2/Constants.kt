/*
 * Holds the log tag passed to the plugin's logger calls.
 */
package ai.belmetor.crashv2

object Constants {
    const val LOG_TAG = "LCQ-CR"
}
