/*
 * Static helpers that load resources. A Resources extension chooses between the ib_selected and
 * ib_unselected strings, and two drawable loaders resolve a resource id against the given
 * context's theme so themed attributes in the drawable are applied.
 */
package ai.belmetor.coreui.utils

import ai.belmetor.coreui.R

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Resources
import android.graphics.drawable.Drawable

/**
 * Helpers that return resources of different types.
 */
object ResourcesUtils {
    /**
     * Returns the selected or unselected label string.
     *
     * @param isSelected if true, it returns R.string.ib_selected else
     * R.string.ib_unselected
     * @return The selected, or unselected string depending on its value
     */
    @JvmStatic
    fun Resources.getSelectedText(isSelected: Boolean): String =
        getString(if (isSelected) R.string.ib_selected else R.string.ib_unselected)

    /**
     * Return the drawable specified by its resource int
     *
     * @param resourceId [Int] the resource id of the drawable
     * @param context [Context] the context for drawable
     * @return The resource drawable
     */
    @SuppressLint("UseCompatLoadingForDrawables")
    @JvmStatic
    fun getVectorDrawable(
        resourceId: Int,
        context: Context,
    ): Drawable = context.resources.getDrawable(resourceId, context.theme)

    /**
     * Has the same body as getVectorDrawable. Both throw Resources.NotFoundException for an
     * unknown id rather than returning null.
     */
    @JvmStatic
    fun getDrawable(
        resourceId: Int,
        context: Context,
    ): Drawable = context.resources.getDrawable(resourceId, context.theme)
}
