/*
 * Checks under Robolectric how the photo picker activity answers the picker it launches on setup.
 * A picked Uri comes back as its result with RESULT_OK, and the activity finishes. It ends with
 * RESULT_CANCELED when no picker activity can start, or when the legacy ACTION_PICK picker is
 * cancelled.
 */
package ai.belmetor.common.photopicker

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PhotoPickerActivityTest {
    private fun start() = Robolectric.buildActivity(PhotoPickerActivity::class.java).setup().get()

    @Test
    fun returnsPickedUri() {
        val activity = start()
        val uri = Uri.parse("content://media/picked/1")
        // The intent the activity started for a result during setup; receiveResult answers that
        // request directly.
        val started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(uri, shadowOf(activity).resultIntent.data)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun cancelsWhenLegacyPickIsCancelledOrNoPickerStarts() {
        val app = RuntimeEnvironment.getApplication()
        // With activity checks on, starting an intent that no activity resolves fails, so this
        // first start finds no picker and must cancel.
        shadowOf(app).checkActivities(true)
        val failed = start()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(failed).resultCode)
        assertTrue(failed.isFinishing)

        val pick = Intent(Intent.ACTION_PICK).setType("image/*")
        val info = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "g"; name = "g.P" } }
        // Registers a resolver for image ACTION_PICK, so the next start can launch the legacy
        // picker, which the test then cancels.
        shadowOf(app.packageManager).addResolveInfoForIntent(pick, info)
        val activity = start()
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, started.intent.action)
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
    }
}
