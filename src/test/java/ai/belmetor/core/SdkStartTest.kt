/*
 * Drives the phoenix core surface under Robolectric, with a new bootstrap standing in for each new
 * app launch. The first test crashes a thread and checks three things: the crash is written as a
 * tombstone and handed on to the previous uncaught handler, and no tombstone is written while
 * crash reporting is off. At the next launch the tombstone becomes the postmortem's CRASH_JVM
 * event, and it is written once into the outbox envelope. The second test checks that each launch
 * reads the previous process's exit under the config that process last saw. That covers the ANR
 * toggle and the remote force-restart flag.
 */
package ai.belmetor.core

import ai.belmetor.archbridge.ArchResolver
import ai.belmetor.archbridge.BelmetorConfig
import ai.belmetor.archbridge.BelmetorCoreSurface
import ai.belmetor.core.client.EventType
import ai.belmetor.core.postmortem.PostmortemResult
import ai.belmetor.crashv2.PhoenixCrashSurface
import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
import android.app.ApplicationExitInfo.REASON_ANR
import android.app.ApplicationExitInfo.REASON_USER_REQUESTED
import android.os.SystemClock
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder
import org.robolectric.shadows.ShadowProcess

@RunWith(RobolectricTestRunner::class)
class SdkStartTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The handler in place before the test; each test restores it in finally so the handlers
     * installed here do not leak into other tests.
     */
    private val saved = Thread.getDefaultUncaughtExceptionHandler()

    /**
     * Throws on a new thread and joins it, so whatever uncaught handler is installed has run
     * before the next line checks its result.
     */
    private fun crashOnThread(message: String) =
        Thread { throw IllegalStateException(message) }.run { start(); join() }

    /** A start in process [pid], begun now; Robolectric's pid 0 is one the postmortem takes as malformed. */
    private fun launch(pid: Int) = PhoenixCoreSurface().apply {
        ShadowProcess.setPid(pid)
        // Marks the process as started now, so exits recorded later in the test fall after its
        // start.
        ShadowProcess.setStartElapsedRealtime(SystemClock.elapsedRealtime())
        bootstrap(app)
    }

    @Test
    fun crashIsRecordedFoundNextLaunchAndEnqueuedOnce() {
        // The phoenix.arch file under belmetor-arch is what lets ArchResolver make the phoenix
        // surface the active one below.
        File(app.filesDir, "belmetor-arch").mkdirs()
        File(app.filesDir, "belmetor-arch/phoenix.arch").createNewFile()
        ArchResolver.bind(app)
        ShadowProcess.setPid(4242) // Robolectric's pid is 0, which the postmortem takes as malformed
        var handedOn: Throwable? = null
        // Records the throwable the crash handler chain passes on, to prove the crash still
        // reaches the handler that came before.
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
            // Exactly one tombstone must exist after one recorded crash.
            val recorded = tombstones.listFiles()!!.single()
            val trace = recorded.readText()
            assertTrue(trace.contains("boom"))

            PhoenixCrashSurface(core).setCrashReportingEnabled(false)
            crashOnThread("after")
            assertEquals("after", handedOn?.message)
            // With crash reporting off, the crash still reaches the handler, but the tombstone
            // directory is unchanged.
            assertEquals(listOf(recorded), tombstones.listFiles()!!.toList())
            PhoenixCrashSurface(core).setCrashReportingEnabled(true)

            // The third space-separated field of the ledger is the session the crashing process
            // ran in; the envelope's context must carry that id.
            val session = File(app.filesDir, "belmetor-phoenix/process.ledger").readText().split(' ')[2]
            // A new surface's bootstrap plays the next launch: it turns the tombstone into the
            // postmortem's event and writes the envelope to the outbox.
            val crash = PhoenixCoreSurface().apply { bootstrap(app) }.postmortem.attributedToProcess!!
            assertEquals(EventType.CRASH_JVM, crash.eventType)
            val outbox = File(app.filesDir, "belmetor-phoenix/outbox").listFiles()!!.single()
            assertEquals("CRASH_FATAL-${crash.id.hex}.envelope", outbox.name)
            val envelope = outbox.readText()
            assertTrue(envelope.startsWith("CONTEXT ") && envelope.contains("\"name\":\"${app.packageName}\""))
            assertTrue(envelope.contains("\"session\":{\"id\":\"$session\""))
            assertTrue(envelope.contains("\nCRASH ") && envelope.contains("\"id\":\"${crash.id.hex}\""))
            // The envelope ends with a STACKTRACE frame header giving the trace length, then the
            // trace text and a newline.
            assertTrue(envelope.endsWith("\nSTACKTRACE ${trace.length}\n$trace\n"))
            assertTrue(tombstones.listFiles()!!.isEmpty())
            // A third launch finds nothing, so the crash is reported only once.
            assertEquals(PostmortemResult.EMPTY, PhoenixCoreSurface().apply { bootstrap(app) }.postmortem)
        } finally {
            core.disable()
            Thread.setDefaultUncaughtExceptionHandler(saved)
        }
    }

    @Test
    fun nextLaunchDetectsWithTheConfigThePreviousProcessLastSaw() {
        val activityManager = shadowOf(app.getSystemService(ActivityManager::class.java))
        fun exit(pid: Int, reason: Int) {
            Thread.sleep(2) // the wall clock's: after the process's start and before the next one
            activityManager.addApplicationExitInfo(
                ApplicationExitInfoBuilder.newBuilder().setPid(pid).setReason(reason)
                    .setImportance(IMPORTANCE_FOREGROUND).setTimestamp(System.currentTimeMillis()).build(),
            )
            // Sleeps again so the next launch starts after the exit's timestamp.
            Thread.sleep(2)
        }
        val anrsOff = launch(4242)
        try {
            anrsOff.build(app, "token", "secret", BelmetorConfig())
            anrsOff.enable()
            // The ANR setting is turned off in the process that will exit with an ANR.
            PhoenixCrashSurface(anrsOff).setAnrsEnabled(false)
            exit(4242, REASON_ANR)
            val forceRestarts = launch(4343)
            // The next launch reads the ANR exit under the previous process's config, where ANRs
            // were off, so no event comes out.
            assertEquals(PostmortemResult.EMPTY, forceRestarts.postmortem)

            val remote = JSONObject("""{"crashes":{"force_restarts":{"enabled":true}}}""")
            // The remote config turns force restarts on in process 4343, and the launch after it
            // must apply that config to 4343's exit.
            forceRestarts.build(app, "token", "secret", BelmetorConfig(remote))
            exit(4343, REASON_USER_REQUESTED)
            // A user-requested exit of a foreground process is then read as a force restart.
            assertEquals(EventType.CRASH_FORCE_RESTART, launch(4444).postmortem.attributedToProcess?.eventType)
        } finally {
            anrsOff.disable()
            Thread.setDefaultUncaughtExceptionHandler(saved)
        }
    }
}
