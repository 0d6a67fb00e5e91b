/*
 * Window and widget adjustments, each wrapped in runCatching so that a failure is logged as a
 * warning and reported as a non-fatal instead of reaching the caller. avoidDropdownFocus follows
 * two private mPopup fields by reflection to reach a spinner's dropdown PopupWindow and make it
 * non-focusable. showInFullscreen hides the status and navigation bars, through the insets
 * controller on API 30 and above or through system UI visibility flags below it. It then installs
 * a listener that hides the bars again whenever they reappear.
 */
package ai.belmetor.coreui.utils

import ai.belmetor.library.diagnostics.IBGDiagnostics
import ai.belmetor.library.util.BelmetorSDKLogger

import android.annotation.SuppressLint
import android.os.Build
import android.view.View
import android.view.Window
import android.view.WindowInsets
import android.widget.ListPopupWindow
import android.widget.PopupWindow
import android.widget.Spinner

import unnamed.CustomListPopupWindow
import unnamed.CustomSpinner
import unnamed.configureSystemBars

object UiUtils {
    /**
     * Makes the spinner's dropdown popup non-focusable.
     */
    @SuppressLint("NewApi", "PrivateApi")
    @JvmStatic
    fun avoidDropdownFocus(spinner: Spinner) {
        runCatching {
            // getDeclaredField only finds fields declared by that exact class, not inherited ones,
            // so both reflected classes are chosen by the spinner's runtime type.
            val isCustomSpinner = spinner is CustomSpinner
            val spinnerJavaClass: Class<*> =
                if (isCustomSpinner) {
                    CustomSpinner::class.java
                } else {
                    Spinner::class.java
                }
            val listPopupWindowJavaClass: Class<*> =
                if (isCustomSpinner) {
                    CustomListPopupWindow::class.java
                } else {
                    ListPopupWindow::class.java
                }

            val spinnerPopupField = spinnerJavaClass.getDeclaredField("mPopup")
            // Lifts the private access check; a missing field or a refused access throws, and
            // runCatching catches it below.
            spinnerPopupField.isAccessible = true
            val listPopupWindow: Any? = spinnerPopupField[spinner]
            // isInstance is false for null, so a missing or differently typed popup is left alone
            // without an error.
            if (listPopupWindowJavaClass.isInstance(listPopupWindow)) {
                val popupField = listPopupWindowJavaClass.getDeclaredField("mPopup")
                popupField.isAccessible = true
                val popupWindow = popupField[listPopupWindow]
                if (popupWindow is PopupWindow) {
                    // A non-focusable popup does not take input focus from the window beneath it
                    // when shown.
                    popupWindow.isFocusable = false
                }
            }
        }.onFailure { e ->
            BelmetorSDKLogger.w("BELMETOR-Core", "Couldn't disable dropdown focus ${e.cause?.message}")
            // e.cause?.message prints "null" when the exception has no cause, so the full
            // throwable is only seen through diagnostics.
            IBGDiagnostics.reportNonFatal(e, "Couldn't disable dropdown focus")
        }
    }

    @SuppressLint("NewApi")
    @JvmStatic
    fun showInFullscreen(activityWindow: Window) {
        runCatching {
            // Window.insetsController exists from Android R (API 30); older versions take the
            // deprecated flag path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // A null controller skips both the hiding and the listener registration.
                activityWindow.insetsController?.let { insetsController ->
                    insetsController.hide(WindowInsets.Type.statusBars())
                    insetsController.hide(WindowInsets.Type.navigationBars())
                    insetsController.configureSystemBars()

                    // This replaces any OnApplyWindowInsetsListener already set on the decor view.
                    val decorView: View = activityWindow.decorView
                    // Hides the bars again whenever one of them becomes visible
                    decorView.setOnApplyWindowInsetsListener { _, insets ->
                        if (insets.isVisible(WindowInsets.Type.statusBars()) || insets.isVisible(WindowInsets.Type.navigationBars())) {
                            // Hide both the status bar and the navigation bar
                            insetsController.hide(WindowInsets.Type.statusBars())
                            insetsController.hide(WindowInsets.Type.navigationBars())
                        }
                        // The insets are returned unconsumed so the rest of the view hierarchy
                        // still receives them.
                        insets
                    }
                }
            } else {
                val decorView: View = activityWindow.decorView
                // Hide the status bar and the navigation bar.
                @Suppress("DEPRECATION")
                val uiFlags =
                    (
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            or View.SYSTEM_UI_FLAG_FULLSCREEN
                            or View.SYSTEM_UI_FLAG_IMMERSIVE
                        )
                // IMMERSIVE without STICKY lets a user swipe bring the bars back until the flags
                // are set again, which the listener below does.
                @Suppress("DEPRECATION")
                decorView.systemUiVisibility = uiFlags

                // Restores the flags once the system shows the bars again
                @Suppress("DEPRECATION")
                decorView.setOnSystemUiVisibilityChangeListener { visibility: Int ->
                    if ((visibility and View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                        // A cleared FULLSCREEN bit means the status bar is showing; reapplying all
                        // three flags also hides the navigation bar again.
                        decorView.systemUiVisibility = uiFlags
                    }
                }
            }
        }.onFailure { e ->
            BelmetorSDKLogger.w("BELMETOR-Core", "Couldn't enable fullscreen mode ${e.cause?.message}")
            // As in avoidDropdownFocus, the warning carries only the cause's message, while
            // diagnostics receives the whole throwable.
            IBGDiagnostics.reportNonFatal(e, "Couldn't enable fullscreen mode")
        }
    }
}
