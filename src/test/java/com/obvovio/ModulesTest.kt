/*
 * Drives React Native bridge modules under Robolectric. RecPromise records how each call settles.
 * MediaProvider answers queries on the media authority with three fixed rows. The map and arr
 * helpers build bridge arguments. Each test calls a module method with a RecPromise and pumps the
 * main looper until it settles if the result is asynchronous. It then checks the resolved value or
 * rejection code, and where relevant emitted events, shadow logs or started activities.
 */
package com.obvovio

import ai.belmetor.bug.ReportActivity
import ai.belmetor.library.Belmetor
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.media.MediaMetadataRetriever.METADATA_KEY_DURATION
import android.net.Uri
import android.os.Looper.getMainLooper
import android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI
import android.util.Log
import org.robolectric.RuntimeEnvironment
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import com.obvovio.modules.BillingClientModule
import com.obvovio.modules.ContentResolverModule
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit.MILLISECONDS
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowPausedAsyncTask
import org.robolectric.shadows.util.DataSource
import com.obvovio.modules.TranscoderModule as KtTranscoderModule

/**
 * Keeps the resolved value or the rejection code, discarding message and throwable. Either outcome
 * counts the latch down, and a later call overwrites the fields.
 */
class RecPromise : Promise {
    val done = CountDownLatch(1)
    var value: Any? = null
    var code: String? = null
    override fun resolve(value: Any?) { this.value = value; done.countDown() }
    override fun reject(code: String?, message: String?) { this.code = code; done.countDown() }
    override fun reject(code: String?, message: String?, throwable: Throwable?) = reject(code, message)
    fun await(): RecPromise {
        // Up to 200 rounds of idling the main looper and waiting 50 ms, about 10 s in all; it
        // returns even if unsettled, leaving value and code null.
        repeat(200) { shadowOf(getMainLooper()).idle(); if (done.await(50, MILLISECONDS)) return this }
        return this
    }
}

/**
 * Row 1 holds typed extra columns (double w, null n, long t), row 2 sits in a dot-prefixed .thumbs
 * folder without a display name, and row 3 is a screenshot path.
 */
class MediaProvider : ContentProvider() {
    val rows = listOf(
        mapOf("_id" to 1, "_data" to "/sdcard/DCIM/a.jpg", "_display_name" to "a.jpg", "w" to 1.5, "n" to null,
            "t" to 1_700_000_000_000L),
        mapOf("_id" to 2, "_data" to "/sdcard/.thumbs/b.jpg"),
        mapOf("_id" to 3, "_data" to "/sdcard/Pictures/Screenshots/s.png", "_display_name" to "s.png"))
    /**
     * Selection, arguments and sort order are ignored; a projected column a row lacks comes back
     * as null.
     */
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = MatrixCursor(p).apply {
        // A numeric last path segment selects that single _id, and any other URI returns all rows.
        val id = uri.lastPathSegment?.toIntOrNull()
        rows.filter { id == null || it["_id"] == id }.forEach { r -> addRow(p!!.map { r[it] }) }
    }.also { cursors += it }
    override fun onCreate() = true
    /**
     * Every cursor handed out is kept here so a test can check it was closed; the list is static
     * and never cleared between tests.
     */
    companion object { val cursors = mutableListOf<Cursor>() }
    override fun getType(uri: Uri) = null
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class ModulesTest {
    private val ctx = ReactApplicationContext(RuntimeEnvironment.getApplication())
    /**
     * Values must be String, Double, WritableMap or ReadableArray; anything else, including null
     * or Int, fails the final cast.
     */
    private fun map(vararg kv: Pair<String, Any?>) = Arguments.createMap().apply {
        kv.forEach { (k, v) ->
            when (v) {
                is String -> putString(k, v)
                is Double -> putDouble(k, v)
                is WritableMap -> putMap(k, v)
                else -> putArray(k, v as ReadableArray)
            }
        }
    }
    private fun arr(vararg items: Any) = Arguments.createArray().apply {
        items.forEach { if (it is String) pushString(it) else pushMap(it as WritableMap) }
    }

    /**
     * Registering under the media authority routes MediaStore URIs such as EXTERNAL_CONTENT_URI to
     * MediaProvider.
     */
    init { Robolectric.setupContentProvider(MediaProvider::class.java, "media") }

    @Test
    fun photosListVisibleFilesAndRejectUnknownType() {
        ShadowPausedAsyncTask.overrideExecutor { it.run() } // so the query has ended when the promise settles
        val list = RecPromise().also { PhotosModule(ctx).fetchAssets("photo", it) }.await().value as ReadableArray
        // Rows 1 and 3 are listed; the row in the .thumbs folder is left out.
        assertEquals(2, list.size())
        // An id is the row _id, then @, then the hash code of the file path.
        assertEquals("1@" + "/sdcard/DCIM/a.jpg".hashCode(), list.getMap(0).getString("id"))
        assertEquals("file:///sdcard/Pictures/Screenshots/s.png", list.getMap(1).getString("uri"))
        val bad = RecPromise().also { PhotosModule(ctx).fetchAssets("gif", it) }.await()
        // An unknown asset type rejects with the exception class name as its code.
        assertEquals(NullPointerException::class.java.name, bad.code)
        // Every cursor opened while listing or rejecting must be closed by the time the promises
        // settle.
        assertTrue(MediaProvider.cursors.isNotEmpty() && MediaProvider.cursors.all { it.isClosed })
    }

    @Test
    fun contentResolverGivesRowsAsRecordsAndRejectsUnknownArg() {
        val module = ContentResolverModule(ctx)
        val uri = EXTERNAL_CONTENT_URI.toString()
        // No await is used, so query must settle before returning; the provider ignores the
        // selection, so all three rows come back.
        val p = RecPromise().also { module.query(uri, arr("_id", "w", "n", "t"), map("android:query-arg-sql-selection" to "w > 1"), it) }
        val first = (p.value as ReadableArray).getMap(0)
        assertEquals(3, (p.value as ReadableArray).size())
        assertEquals(1, first.getInt("_id"))
        assertEquals(1.5, first.getDouble("w"), 0.0)
        assertTrue(first.hasKey("n"))
        // The long 1_700_000_000_000 is read back as the double 1.7e12, while n is present with a
        // null value.
        assertEquals(1.7e12, first.getDouble("t"), 0.0)
        val bad = RecPromise().also { module.query(uri, arr("_id"), map("bad" to "x"), it) }
        // An unknown query-argument key rejects synchronously with IllegalArgumentException's
        // class name.
        assertEquals(IllegalArgumentException::class.java.name, bad.code)
    }

    @Test
    fun screenshotEmitsFileNameOnce() {
        val events = mutableListOf<Pair<String, Any?>>()
        // Records every event name and payload the module emits.
        ctx.registerJSModule(RCTDeviceEventEmitter::class.java, RCTDeviceEventEmitter { n, d -> events += n to d })
        val module = ScreenshotDetectorModule(ctx)
        module.startObservingUserDidTakeScreenshot()
        // The second start is expected not to double the emissions.
        module.startObservingUserDidTakeScreenshot()
        // Row 1's DCIM path does not name a screenshot and is skipped; row 3's Screenshots path
        // emits its display name.
        ctx.contentResolver.notifyChange(Uri.withAppendedPath(EXTERNAL_CONTENT_URI, "1"), null)
        ctx.contentResolver.notifyChange(Uri.withAppendedPath(EXTERNAL_CONTENT_URI, "3"), null)
        // The observer posts to a main-looper Handler, so nothing is delivered until the looper is
        // idled.
        shadowOf(getMainLooper()).idle()
        assertEquals(listOf("userDidTakeScreenshot" to "s.png"), events)
    }

    @Test
    fun transcodersRejectMissingInputAndClipAnExistingVideo() {
        val out = File.createTempFile("out", ".mp4").path
        val java = RecPromise().also { TranscoderModule(ctx).transcode("/missing.mp4", out, Arguments.createMap(), it) }
        // A missing input must reject with a code and leave no value.
        assertTrue(java.await().code != null && java.value == null)
        // The options name an output dataSink and a list of typed data sources, here one file path
        // that does not exist.
        val options = map("dataSink" to out, "dataSources" to arr(map("type" to "FilePathDataSource", "path" to "/missing.mp4")))
        val kt = RecPromise().also { KtTranscoderModule(ctx).transcode(options, it) }.await()
        assertTrue(kt.code != null && kt.value == null)
        val video = File.createTempFile("video", ".mp4").path
        // Any file-descriptor source is mapped to the video path, so the metadata registered for
        // that path is found.
        DataSource.setFileDescriptorTransform { _, _ -> video }
        // Registers a 20000 ms duration.
        ShadowMediaMetadataRetriever.addMetadata(video, METADATA_KEY_DURATION, "20000")
        val clip = RecPromise().also { TranscoderModule(ctx).transcode(video, out, Arguments.createMap(), it) }.await()
        assertEquals(8000, (clip.value as WritableMap).getInt("duration")) // the 8 s default clip of a 20 s video
        ShadowMediaMetadataRetriever.addMetadata(video, METADATA_KEY_DURATION, "3000000") // 50 min
        // With a 3,000,000 ms (3e9 µs) source, clipping from 2.4e9 to 2.5e9 µs gives trimEnd 3e9 -
        // 2.5e9 = 5e8 and trimDuration 1e8. 2.4e9 exceeds the Int range, so these values must
        // survive as Long.
        val late = map("type" to "ClipDataSource", "source" to map("type" to "FilePathDataSource", "path" to video),
            "clipStartUs" to 2.4e9, "clipEndUs" to 2.5e9)
        RecPromise().also { KtTranscoderModule(ctx).transcode(map("dataSink" to out, "dataSources" to arr(late)), it) }.await()
        val trims = ShadowLog.getLogsForTag("TrimDataSource").map { it.msg }
        assertTrue(trims.any { it.endsWith("trimStart=2400000000 trimEnd=500000000 trimDuration=100000000") })
    }

    @Test
    fun billingWithoutStoreAnswersUnpaid() {
        val module = BillingClientModule(ctx)
        // With no store available the client is not ready, and setup resolves with a non-zero
        // response code instead of rejecting.
        assertEquals(false, RecPromise().also { module.isReady(it) }.await().value)
        val setup = RecPromise().also { module.startConnection(it) }.await().value as WritableMap
        assertNotEquals(0, setup.getInt("responseCode"))
        val bought = RecPromise().also { module.queryPurchases(map("productType" to "inapp"), it) }.await().value as WritableMap
        assertNotEquals(0, bought.getMap("billingResult").getInt("responseCode"))
        assertEquals(0, bought.getArray("purchases").size())
        // The context never received onHostResume, so there is no current activity and the flow
        // rejects synchronously with NO_ACTIVITY.
        assertEquals("NO_ACTIVITY", RecPromise().also { module.launchBillingFlow(map(), it) }.code)
    }

    @Test
    fun bridgeShowsReportScreenAndLogsToSdk() {
        // Initialising the SDK first lets show start the report activity through the application.
        Belmetor.init(ctx)
        InstabugModule(ctx).show()
        assertEquals(ReportActivity::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.component!!.className)
        InstabugModule(ctx).logError("boom")
        val line = ShadowLog.getLogsForTag("BelmetorLog").last()
        // logError is expected to write at ERROR level under the BelmetorLog tag, with the message
        // unchanged.
        assertEquals(Log.ERROR to "boom", line.type to line.msg)
    }
}
