/*
 * Builds the intent that opens the SDK's report screen.
 */
package ai.belmetor.bug

import android.content.Context
import android.content.Intent

object ReportNavigator {
    /**
     * @param context the context the report screen is started from
     * @return the intent of [ReportActivity]
     */
    @JvmStatic
    fun reportIntent(context: Context): Intent = Intent(context, ReportActivity::class.java)
}
