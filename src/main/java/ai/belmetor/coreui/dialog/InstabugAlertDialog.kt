/*
 * The SDK's alert dialog: a Builder over the framework AlertDialog with the title, message,
 * cancellable flag and two buttons that callers set.
 */
package ai.belmetor.coreui.dialog

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface

object InstabugAlertDialog {
    /**
     * Collects the dialog's texts and buttons; [show] builds and shows it.
     */
    class Builder(activity: Activity) {
        private val builder: AlertDialog.Builder = AlertDialog.Builder(activity)

        fun setTitle(title: String?): Builder = apply { builder.setTitle(title) }

        fun setMessage(message: String?): Builder = apply { builder.setMessage(message) }

        fun setCancellable(cancellable: Boolean): Builder = apply { builder.setCancelable(cancellable) }

        fun setNegativeButton(
            text: String?,
            listener: DialogInterface.OnClickListener?,
        ): Builder = apply { builder.setNegativeButton(text, listener) }

        fun setPositiveButton(
            text: String?,
            listener: DialogInterface.OnClickListener?,
        ): Builder = apply { builder.setPositiveButton(text, listener) }

        /**
         * Builds the dialog and shows it.
         *
         * @return the dialog shown
         */
        fun show(): Dialog = builder.show()
    }
}
