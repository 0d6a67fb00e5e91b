/*
 * Checks whether an enabled spoken-feedback accessibility service has an id containing
 * "TalkBackService", and only then posts an announcement event carrying a message. The manager is
 * fetched through the SDK application context, so a missing context or service makes both methods
 * quietly return false or send nothing.
 */
package ai.belmetor.coreui.utils

import ai.belmetor.library.Belmetor

import android.accessibilityservice.AccessibilityServiceInfo
import android.content.Context
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager

object AccessibilityUtils {
    /**
     * A getter rather than a stored value, so every read re-queries the system service;
     * sendTextEvent looks it up twice.
     */
    private val accessibilityManager: AccessibilityManager?
        get() =
            Belmetor.getApplicationContext()?.getSystemService(
                Context.ACCESSIBILITY_SERVICE,
            ) as AccessibilityManager?

    @JvmStatic
    fun isTalkbackEnabled(): Boolean {
        val enabledServices =
            accessibilityManager?.getEnabledAccessibilityServiceList(
                AccessibilityServiceInfo.FEEDBACK_SPOKEN,
            )

        enabledServices?.let {
            if (it.isNotEmpty()) {
                for (serviceInfo in it) {
                    // Case-sensitive substring match on the service id: an id ending in
                    // "/.TalkBackService" matches, while "talkbackservice" does not.
                    if (serviceInfo.id.contains("TalkBackService", ignoreCase = false)) {
                        return true
                    }
                }
            }
        }
        return false
    }

    @JvmStatic
    fun sendTextEvent(message: String) {
        if (isTalkbackEnabled()) {
            val accessibilityEvent =
                AccessibilityEvent.obtain(AccessibilityEvent.TYPE_ANNOUNCEMENT)

            accessibilityEvent?.let {
                accessibilityEvent.text.add(message)
                accessibilityManager?.sendAccessibilityEvent(it)
            }
        }
    }
}
