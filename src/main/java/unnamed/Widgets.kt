/*
 * Widgets of the SDK's own dropdowns, and the system bar behaviour of its fullscreen
 * screens.
 */
package unnamed

import android.content.Context
import android.os.Build
import android.view.WindowInsetsController
import android.widget.ListPopupWindow
import android.widget.Spinner
import androidx.annotation.RequiresApi

/** The SDK's spinner. */
open class CustomSpinner(context: Context) : Spinner(context)

/** The SDK's dropdown popup. */
open class CustomListPopupWindow(context: Context) : ListPopupWindow(context)

/** Lets hidden system bars come back for a moment on a swipe. */
@RequiresApi(Build.VERSION_CODES.R)
fun WindowInsetsController.configureSystemBars() {
    systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
}
