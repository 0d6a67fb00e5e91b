/*
 * Checks under Robolectric that the proactive-reporting dialog activity shows its prompt with a
 * negative and a positive button. The positive button starts the report screen and finishes the
 * activity. The negative button finishes it and starts nothing.
 */
package ai.belmetor.bug.proactivereporting.ui

import ai.belmetor.bug.ReportActivity
import android.app.AlertDialog
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class ProactiveReportingDialogActivityTest {
    private fun start(): Pair<ProactiveReportingDialogActivity, AlertDialog> {
        val intent = ProactiveReportingDialogActivity.createIntent(RuntimeEnvironment.getApplication(), "rage_click", 7)
        val activity = Robolectric.buildActivity(ProactiveReportingDialogActivity::class.java, intent).setup().get()
        // The activity opens its dialog during setup, so the latest alert dialog Robolectric saw
        // shown is that one.
        return activity to ShadowAlertDialog.getLatestAlertDialog()
    }

    @Test
    fun showsDialogAndAnswersButtons() {
        val (activity, dialog) = start()
        assertEquals("It looks like you had trouble just now. Would you like to tell us what happened?", shadowOf(dialog).message)
        assertEquals("No, thanks", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).text)
        assertEquals("Report a problem", dialog.getButton(AlertDialog.BUTTON_POSITIVE).text)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs the work the click posted to the main looper, so the start and the finish have
        // happened before the asserts read them.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(ReportActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(activity.isFinishing)

        // A second, fresh activity is needed because the first one is finishing; its dialog is now
        // the latest one shown.
        val (other, otherDialog) = start()
        otherDialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(other).nextStartedActivity)
        assertTrue(other.isFinishing)
    }
}
