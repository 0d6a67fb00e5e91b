/*
 * Tells whether the device runs API level 34 (Android 14) or newer.
 */
package ai.belmetor.library

import android.os.Build

object BuildFieldsProvider {
    @JvmStatic
    fun isAtleastVersion34OrAbove(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
}
