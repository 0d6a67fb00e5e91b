/*
 * Checks small library pieces one at a time by setting inputs directly and asserting return
 * values. Some inputs are static configuration fields. Others come from Robolectric shadows of
 * ActivityManager and PackageManager. The screen-recording event bus and the URL exclusion
 * patterns are process-wide state, so what one test registers or sets stays visible to later tests
 * in the same run. The executor test wraps a plain single-thread pool so that close can be
 * observed both with and without the caller's interrupt flag.
 */
package ai.belmetor.library

import ai.belmetor.commons.caching.FileCacheDirectory
import ai.belmetor.library.common.composition.Composite
import ai.belmetor.library.common.composition.any
import ai.belmetor.library.networkinterception.ExternalNetworkInterceptionConfig
import ai.belmetor.library.networkinterception.util.lcIsContentEncoded
import ai.belmetor.library.networkinterception.util.lcIsFileDownload
import ai.belmetor.library.internal.video.MediaProjectionHelper
import ai.belmetor.library.internal.video.ScreenRecordingServiceData
import ai.belmetor.library.internal.video.ScreenRecordingServiceEventBus
import ai.belmetor.library.internal.video.ServiceUtils
import ai.belmetor.library.networkv2.RateLimitedException
import ai.belmetor.library.util.threading.OrderedExecutorService
import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import java.io.File
import java.nio.file.Files
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PiecesTest {
    @Test
    fun rateLimitPeriodComesFromTheResponse() {
        // A period of 60 is read from the JSON body, while a null body gives period 0.
        assertEquals(60, RateLimitedException.fromResponse("""{"period":60}""").period)
        assertEquals(0, RateLimitedException.fromResponse(null).period)
        // An empty object still yields request code 429.
        assertEquals(429, RateLimitedException.fromResponse("{}").requestCode)
        // Malformed JSON is expected to surface as a JSONException rather than a default value.
        assertTrue(runCatching { RateLimitedException.fromResponse("not json") }.exceptionOrNull() is JSONException)
    }

    @Test
    fun excludedUrlsMatchTheirPatternsAndSkipBadOnes() {
        // Entries are comma separated with spaces around them, and the second one is an invalid
        // regex that must be dropped without breaking matching on the first.
        ExternalNetworkInterceptionConfig.excludedUrlPatternsRaw = " analytics\\.example , ([bad "
        assertTrue(ExternalNetworkInterceptionConfig.isUrlExcluded("https://analytics.example/v1"))
        assertFalse(ExternalNetworkInterceptionConfig.isUrlExcluded("https://api.example/v1"))
    }

    @Test
    fun headersTellDownloadsAndEncodings() {
        // Octet-stream alone marks a download, and accept-ranges bytes counts only with a non-JSON
        // type: text/plain passes and application/json does not.
        assertTrue(mapOf("content-type" to "application/octet-stream").lcIsFileDownload())
        assertTrue(mapOf("accept-ranges" to "bytes", "content-type" to "text/plain").lcIsFileDownload())
        assertFalse(mapOf("accept-ranges" to "bytes", "content-type" to "application/json").lcIsFileDownload())
        // Any non-identity encoding such as gzip counts as encoded, and IDENTITY in upper case
        // does not.
        assertTrue(mapOf("content-encoding" to "gzip").lcIsContentEncoded())
        assertFalse(mapOf("content-encoding" to "IDENTITY").lcIsContentEncoded())
    }

    @Test
    fun compositeAnyWalksTheChain() {
        // The chain is Node, then Node, then the string "leaf", so any must descend two levels and
        // test a final child that is not a Composite.
        class Node(private val next: Any?) : Composite<Any> { override fun child() = next }
        val chain = Node(Node("leaf"))
        assertTrue(chain.any { it == "leaf" })
        assertFalse(chain.any { it == "other" })
    }

    @Test
    fun cacheDirectoryIsDeletedWithItsFiles() {
        // Nested subdirectories make the deletion recursive, so only removing the whole tree
        // leaves dir absent.
        val dir = Files.createTempDirectory("cache").toFile().apply { File(this, "a/b").mkdirs() }
        object : FileCacheDirectory { override val fileDirectory = dir }.deleteFileDir()
        assertFalse(dir.exists())
    }

    @Test
    fun foregroundServicesAndProjectionPermissionAreReadFromThePlatform() {
        val app = RuntimeEnvironment.getApplication()
        val running = ActivityManager.RunningServiceInfo().apply { service = ComponentName(app, PiecesTest::class.java) }
        shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setServices(listOf(running))
        // The only registered service is not yet in the foreground, so no foreground service is
        // reported.
        assertFalse(ServiceUtils.hasForegroundServiceRunning(app))
        running.foreground = true
        assertTrue(ServiceUtils.isServiceRunningInForeground(app, PiecesTest::class.java))
        // Matching is by service class, so a class with no registered service gives false.
        assertFalse(ServiceUtils.isServiceRunningInForeground(app, String::class.java))

        val info = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
        // A package with no requested permissions must give false rather than fail.
        info.requestedPermissions = null
        assertFalse(MediaProjectionHelper.isMediaProjectionServiceAvailable(app))
        info.requestedPermissions = arrayOf("android.permission.FOREGROUND_SERVICE_MEDIA_PROJECTION")
        assertTrue(MediaProjectionHelper.isMediaProjectionServiceAvailable(app))
    }

    @Test
    fun eventBusRoutesByNameAndSwallowsHandlerFailures() {
        val seen = mutableListOf<Boolean?>()
        // Handlers are keyed by event name; the fourth constructor argument of the data posted
        // below is read back here as isSent.
        ScreenRecordingServiceEventBus.registerHandler("start") { seen += it.isSent }
        ScreenRecordingServiceEventBus.registerHandler("stop") { error("handler failed") }
        ScreenRecordingServiceEventBus.postEvent("start", ScreenRecordingServiceData(null, 0, null, true))
        // The stop handler throws, and postEvent is expected to swallow that failure.
        ScreenRecordingServiceEventBus.postEvent("stop", ScreenRecordingServiceData())
        ScreenRecordingServiceEventBus.unregisterHandler("start")
        // After unregistering, a post to start reaches nobody, so only the first post's true is
        // recorded.
        ScreenRecordingServiceEventBus.postEvent("start", ScreenRecordingServiceData())
        assertEquals(listOf<Boolean?>(true), seen)
    }

    /**
     * Keys are ignored and every ExecutorService call goes straight to the pool, so only close
     * behaviour is under test here.
     */
    private fun ordered(pool: ExecutorService) = object : OrderedExecutorService, ExecutorService by pool {
        override fun execute(key: String?, runnable: Runnable) = pool.execute(runnable)
        override fun <V : Any?> submit(key: String?, callable: Callable<V>) = pool.submit(callable)
    }

    @Test
    fun closeWaitsForQueuedWorkAndKeepsTheCallersInterrupt() {
        val executor = ordered(Executors.newSingleThreadExecutor())
        var ran = false
        // close must block until the 200 ms task has finished, so ran is already true when the
        // assertion runs.
        executor.execute("k") { Thread.sleep(200); ran = true }
        executor.close()
        assertTrue(ran && executor.isTerminated)

        val interrupted = ordered(Executors.newSingleThreadExecutor())
        // runCatching lets the 60-second sleep end quietly if its worker thread is interrupted.
        interrupted.execute("k") { runCatching { Thread.sleep(60_000) } }
        Thread.currentThread().interrupt()
        interrupted.close()
        // Thread.interrupted both checks and clears the flag, proving close left the caller's
        // interrupt set without leaking it into later tests.
        assertTrue(Thread.interrupted() && interrupted.isTerminated)
    }
}
