/*
 * Reads string resources in a given locale rather than the device's.
 */
package ai.belmetor.library.util

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

object LocaleUtils {
    /**
     * @param locale the locale to read the string in
     * @param resId the string resource id
     * @param context any context of the app
     * @return the string of [resId] in [locale]
     */
    @JvmStatic
    fun getLocaleStringResource(
        locale: Locale,
        resId: Int,
        context: Context,
    ): String {
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(locale)
        return context.createConfigurationContext(configuration).getString(resId)
    }
}
