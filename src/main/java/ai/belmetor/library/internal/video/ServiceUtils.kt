/*
 * Answers foreground service questions by reading ActivityManager.getRunningServices. One query
 * asks whether any listed service runs in the foreground. The other asks whether a given class
 * does, matching by fully qualified name. Both return false when the ActivityManager is missing or
 * the list is null or empty. On Android 8.0 and later, the platform lists only the calling app's
 * own services.
 */
package ai.belmetor.library.internal.video

import android.app.ActivityManager
import android.content.Context

object ServiceUtils {

    /**
     * Check if there is any running foreground service
     * Returns true if there is at least one service running in foreground
     */
    @JvmStatic
    fun hasForegroundServiceRunning(context: Context): Boolean {
        val services = runningServices(context) ?: return false
        if (services.isEmpty()) {
            return false
        }
        for (serviceInfo in services) {
            if (serviceInfo.foreground) {
                return true
            }
        }
        return false
    }

    @JvmStatic
    fun isServiceRunningInForeground(context: Context, serviceClass: Class<*>): Boolean {
        val services = runningServices(context) ?: return false
        if (services.isEmpty()) {
            return false
        }
        for (runningServiceInfo in services) {
            // The match needs both the same class name string and the foreground flag, so a
            // background instance of serviceClass gives false.
            if (runningServiceInfo.service.className == serviceClass.name && runningServiceInfo.foreground) {
                return true
            }
        }
        return false
    }

    private fun runningServices(context: Context): List<ActivityManager.RunningServiceInfo>? {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        // Int.MAX_VALUE as the limit keeps the list from being cut short.
        return activityManager?.getRunningServices(Int.MAX_VALUE)
    }
}
