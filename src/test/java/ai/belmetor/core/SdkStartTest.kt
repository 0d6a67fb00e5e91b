package ai.belmetor.core

import ai.belmetor.archbridge.ArchResolver
import ai.belmetor.archbridge.BelmetorConfig
import ai.belmetor.archbridge.BelmetorCoreSurface
import ai.belmetor.core.client.EventType
import ai.belmetor.crashv2.PhoenixCrashSurface
import android.os.SystemClock
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowProcess

@RunWith(RobolectricTestRunner::class)
class SdkStartTest {
    private fun crashOnThread(message: String) = Thread { throw IllegalStateException(message) }.run { start(); join() }

    @Test
    fun crashIsRecordedFoundNextLaunchAndStopsWhenTurnedOff() {
        val app = RuntimeEnvironment.getApplication()
        File(app.filesDir, "belmetor-arch").mkdirs()
        File(app.filesDir, "belmetor-arch/phoenix.arch").createNewFile()
        ArchResolver.bind(app)
        ShadowProcess.setPid(4242) // Robolectric's pid is 0, which the postmortem takes as malformed
        val saved = Thread.getDefaultUncaughtExceptionHandler()
        var handedOn: Throwable? = null
        Thread.setDefaultUncaughtExceptionHandler { _, e -> handedOn = e }
        val core = BelmetorCoreSurface.active() as PhoenixCoreSurface
        try {
            core.bootstrap(app)
            SystemClock.sleep(1_000) // Robolectric's clock stands still otherwise
            core.build(app, "token", "secret", BelmetorConfig())
            core.enable()
            crashOnThread("boom")
            assertEquals("boom", handedOn?.message)
            val tombstones = File(app.filesDir, "belmetor-phoenix/crashes/tombstones")
            val recorded = tombstones.listFiles()!!.single()
            assertTrue(recorded.readText().contains("boom"))

            PhoenixCrashSurface(core).setCrashReportingEnabled(false)
            crashOnThread("after")
            assertEquals("after", handedOn?.message)
            assertEquals(listOf(recorded), tombstones.listFiles()!!.toList())

            val nextLaunch = PhoenixCoreSurface()
            nextLaunch.bootstrap(app)
            assertEquals(EventType.CRASH_JVM, nextLaunch.postmortem.attributedToProcess?.eventType)
        } finally {
            core.disable()
            Thread.setDefaultUncaughtExceptionHandler(saved)
        }
    }
}
