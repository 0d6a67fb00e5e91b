/*
 * The SDK's report screen: a plain screen where the user writes what went wrong.
 */
package ai.belmetor.bug

import ai.belmetor.coreui.base.BaseFragmentActivity

class ReportActivity : BaseFragmentActivity<Unit>() {
    override fun getLayout(): Int = R.layout.ibg_report

    override fun initViews() {
        // the layout holds all views
    }
}
