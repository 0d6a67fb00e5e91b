/*
 * Base of the SDK's screens: sets the layout that getLayout names, then lets the subclass
 * initialise its views; the subclass keeps its presenter in presenter.
 */
package ai.belmetor.coreui.base

import android.app.Activity
import android.os.Bundle

abstract class BaseFragmentActivity<P> : Activity() {
    /**
     * The presenter of this screen, set by the subclass.
     */
    protected var presenter: P? = null

    /**
     * @return the layout resource id this screen shows
     */
    protected abstract fun getLayout(): Int

    /**
     * Called once the layout is set.
     */
    protected abstract fun initViews()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayout())
        initViews()
    }
}
