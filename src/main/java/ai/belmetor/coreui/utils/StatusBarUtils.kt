/*
 * Status bar set-up for the SDK's dialog-like screens: the status bar is drawn transparent so the
 * app beneath stays visible around the dialog.
 */
package ai.belmetor.coreui.utils

import android.app.Activity
import android.graphics.Color
import android.view.WindowManager

object StatusBarUtils {
    /**
     * Makes the activity's status bar transparent.
     *
     * @param activity the dialog-like activity
     */
    @JvmStatic
    fun setStatusBarForDialog(activity: Activity) {
        val window = activity.window ?: return
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.TRANSPARENT
    }
}
