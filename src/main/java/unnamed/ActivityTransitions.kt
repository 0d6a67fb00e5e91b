/*
 * Sets an activity's open and close animations through the Android 14 call.
 */
package unnamed

import android.app.Activity
import android.os.Build
import androidx.annotation.RequiresApi

object ActivityTransitions {
    @RequiresApi(Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
    fun overrideOpen(activity: Activity, enterAnim: Int, exitAnim: Int) {
        // Sets the enter and exit animations of open transitions for this activity; the platform
        // call exists only from API 34, so callers must check the level first.
        activity.overrideActivityTransition(Activity.OVERRIDE_TRANSITION_OPEN, enterAnim, exitAnim)
    }

    @RequiresApi(Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
    fun overrideClose(activity: Activity, enterAnim: Int, exitAnim: Int) {
        // Does the same for close transitions.
        activity.overrideActivityTransition(Activity.OVERRIDE_TRANSITION_CLOSE, enterAnim, exitAnim)
    }
}
