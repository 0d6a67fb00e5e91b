/*
 * Entry point of the SDK: keeps the application context, gives the SDK's locale and opens the
 * report screen.
 */
package ai.belmetor.library

import ai.belmetor.bug.ReportNavigator
import android.content.Context
import android.content.Intent
import java.util.Locale

object Belmetor {
    @Volatile
    private var appContext: Context? = null

    /**
     * Keeps the application context of [context] for the SDK's later calls.
     */
    @JvmStatic
    fun init(context: Context) {
        appContext = context.applicationContext
    }

    /**
     * @return the application context given to [init], or null before it
     */
    @JvmStatic
    fun getApplicationContext(): Context? = appContext

    /**
     * @return the locale the SDK's texts are shown in: the first locale of the context's
     * configuration
     */
    @JvmStatic
    fun getLocale(context: Context): Locale = context.resources.configuration.locales[0]

    /**
     * Opens the SDK's report screen; does nothing before [init].
     */
    @JvmStatic
    fun show() {
        val context = appContext ?: return
        context.startActivity(ReportNavigator.reportIntent(context).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
