/*
 * Drives the frustrating experience dialog: gives its title and answers its two buttons, the
 * positive one by opening the report screen and both by closing the dialog.
 */
package ai.belmetor.bug.proactivereporting.ui

import ai.belmetor.bug.R
import ai.belmetor.library.util.BelmetorSDKLogger

class ProactiveReportingPresenter(private val view: ProactiveReportingView) {
    /**
     * @param type the frustrating experience type, which all share one title
     * @return the title string resource of the dialog
     */
    fun getTitleResId(type: String?): Int = R.string.ib_frustrating_experience_dialog_title

    /** Called once the dialog is shown. */
    fun start() {
        BelmetorSDKLogger.d(TAG, "Frustrating experience dialog shown")
    }

    /** Opens the report screen and closes the dialog. */
    fun positiveClicked() {
        view.openBugReporting()
        view.finishActivity()
    }

    /**
     * Closes the dialog for the dismissed experience.
     */
    fun negativeClicked(type: String?, id: Long?) {
        BelmetorSDKLogger.d(TAG, "Frustrating experience $type #$id dismissed")
        view.finishActivity()
    }

    private companion object {
        const val TAG = "BELMETOR-BR"
    }
}
