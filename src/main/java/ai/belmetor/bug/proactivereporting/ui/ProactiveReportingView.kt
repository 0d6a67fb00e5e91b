/*
 * What the proactive reporting presenter asks of its screen.
 */
package ai.belmetor.bug.proactivereporting.ui

interface ProactiveReportingView {
    /** Closes the screen. */
    fun finishActivity()

    /** Opens the report screen. */
    fun openBugReporting()
}
