/*
 * Shows a non-cancellable alert about a detected frustrating experience. createIntent packs the
 * experience type and id into extras; onCreate reads them, builds the dialog and starts the
 * presenter, and the two buttons route back to the presenter, which drives this view through
 * finishActivity or openBugReporting. The dialog is hidden on pause and shown again on resume.
 */
package ai.belmetor.bug.proactivereporting.ui

import ai.belmetor.bug.R
import ai.belmetor.bug.ReportNavigator
import ai.belmetor.coreui.base.BaseFragmentActivity
import ai.belmetor.coreui.dialog.InstabugAlertDialog
import ai.belmetor.coreui.utils.StatusBarUtils
import ai.belmetor.library.Belmetor
import ai.belmetor.library.util.LocaleUtils
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import unnamed.ActivityTransitions

class ProactiveReportingDialogActivity :
    BaseFragmentActivity<ProactiveReportingPresenter>(),
    ProactiveReportingView {
    private var alertDialog: Dialog? = null

    private var experienceType: String? = null
    private var experienceId: Long? = null

    override fun getLayout(): Int = R.layout.ibg_proactive_reporting_dialog

    override fun initViews() {
        // no views to initialize
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The open transition is set before super.onCreate; Android 14 and up use the helper,
        // while older versions use the older overridePendingTransition call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ActivityTransitions.overrideOpen(
                this,
                R.anim.ib_core_anim_fade_in,
                R.anim.ib_core_anim_fade_out,
            )
        } else {
            overridePendingTransition(R.anim.ib_core_anim_fade_in, R.anim.ib_core_anim_fade_out)
        }

        super.onCreate(savedInstanceState)

        StatusBarUtils.setStatusBarForDialog(this)

        // The presenter must exist before the dialog is built, since the title resource comes from
        // it.
        presenter = ProactiveReportingPresenter(this)

        experienceType = intent?.getStringExtra(KEY_FRUSTRATING_EXPERIENCE_TYPE)
        // A missing id extra reads as 0; the type stays null when absent and is passed on as is.
        experienceId = intent?.getLongExtra(KEY_FRUSTRATING_EXPERIENCE_ID, 0)

        alertDialog =
            InstabugAlertDialog.Builder(this)
                .setTitle(getLocaleString(presenter?.getTitleResId(experienceType)))
                .setMessage(getLocaleString(R.string.ib_frustrating_experience_dialog_message))
                .setCancellable(false)
                .setNegativeButton(
                    getLocaleString(R.string.ib_frustrating_experience_dialog_negative_btn),
                    DialogInterface.OnClickListener(::onNegativeClick),
                )
                .setPositiveButton(
                    getLocaleString(R.string.ib_frustrating_experience_dialog_positive_btn),
                    DialogInterface.OnClickListener(::onPositiveClick),
                )
                .show()

        presenter?.start()
    }

    /**
     * Resolves a string in the locale Belmetor reports for this context; a null id gives an empty
     * string rather than failing.
     */
    private fun getLocaleString(resId: Int?): String {
        val localeStringResource =
            resId?.let {
                LocaleUtils.getLocaleStringResource(
                    Belmetor.getLocale(this),
                    it,
                    this,
                )
            }

        return localeStringResource.orEmpty()
    }

    private fun onPositiveClick(
        dialog: DialogInterface,
        which: Int,
    ) {
        presenter?.positiveClicked()
    }

    private fun onNegativeClick(
        dialog: DialogInterface,
        which: Int,
    ) {
        // Only the negative answer passes the experience type and id to the presenter.
        presenter?.negativeClicked(experienceType, experienceId)
    }

    override fun onPause() {
        super.onPause()
        // The dialog is cancelled on pause and the same instance is shown again on resume, so it
        // survives the activity going to the background.
        alertDialog?.takeIf { it.isShowing }?.cancel()
    }

    override fun onResume() {
        super.onResume()
        alertDialog?.takeIf { it.isShowing.not() }?.show()
    }

    override fun finishActivity() {
        // The close transition is only overridden on Android 14 and up before finishing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ActivityTransitions.overrideClose(
                this,
                R.anim.ib_core_anim_fade_in,
                R.anim.ib_core_anim_fade_out,
            )
        }

        finish()
    }

    override fun openBugReporting() {
        startActivity(ReportNavigator.reportIntent(this))
    }

    companion object {
        private const val KEY_FRUSTRATING_EXPERIENCE_TYPE =
            "frustrating_experience_type"
        private const val KEY_FRUSTRATING_EXPERIENCE_ID =
            "frustrating_experience_id"

        /**
         * Builds the intent whose extras onCreate reads back under the same keys.
         */
        fun createIntent(
            context: Context,
            type: String,
            id: Long,
        ): Intent {
            return Intent(context, ProactiveReportingDialogActivity::class.java).apply {
                putExtra(KEY_FRUSTRATING_EXPERIENCE_TYPE, type)
                putExtra(KEY_FRUSTRATING_EXPERIENCE_ID, id)
            }
        }
    }
}
