/*
 * Decides whether the media projection foreground service may be used. When
 * BuildFieldsProvider.isAtleastVersion34OrAbove() is false the answer is always true; otherwise
 * the app's manifest must request FOREGROUND_SERVICE_MEDIA_PROJECTION. The permission list comes
 * from PackageManager and is scanned for an exact string match.
 */
package ai.belmetor.library.internal.video

import ai.belmetor.library.BuildFieldsProvider
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager

object MediaProjectionHelper {
    private fun getPermissionsInManifest(context: Context): Array<String>? {
        val packageManager: PackageManager = context.packageManager ?: return null
        // GET_PERMISSIONS is needed for requestedPermissions to be filled, and that array is null
        // when the manifest requests no permissions.
        val packageInfo: PackageInfo = packageManager.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS) ?: return null
        return packageInfo.requestedPermissions
    }

    /**
     * Returns false when the permission list cannot be read, so a missing list counts as an
     * undeclared permission.
     */
    private fun isPermissionInManifest(context: Context, permission: String): Boolean {
        var isInManifest = false
        val permissionsInManifest = getPermissionsInManifest(context)
        if (permissionsInManifest != null) {
            for (p in permissionsInManifest) {
                if (p == permission) {
                    isInManifest = true
                    break
                }
            }
        }
        return isInManifest
    }

    fun isMediaProjectionServiceAvailable(context: Context): Boolean {
        return if (!BuildFieldsProvider.isAtleastVersion34OrAbove()) {
            true
        } else isPermissionInManifest(context, "android.permission.FOREGROUND_SERVICE_MEDIA_PROJECTION")
    }
}
