/*
 * Tests the postmortem agent, which on startup collects crashes left by an earlier process. It
 * reads tombstone files under a base directory and ANR exit records held by the platform. It then
 * splits them into one event attributed to the ledger's process and a list of unattributed events.
 * Each test writes a tombstone through TombstonesVault and may seed exit records through
 * Robolectric's ActivityManager shadow. It then calls detect and, where needed, cleanup with the
 * ids that were handed off.
 */
package ai.belmetor.crashv2.postmortem

import ai.belmetor.core.client.EventId
import ai.belmetor.core.client.EventType
import ai.belmetor.core.config.ResolvedConfig
import ai.belmetor.core.config.RuntimeConfig
import ai.belmetor.core.diagnostics.LogDiagnosticsRecorder
import ai.belmetor.core.postmortem.PostmortemInput
import ai.belmetor.core.postmortem.PostmortemResult
import ai.belmetor.core.postmortem.ProcessLedger
import ai.belmetor.core.sdklogger.AndroidLogger
import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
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

@RunWith(RobolectricTestRunner::class)
class PostmortemAgentTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new instance for each test, so this deletion gives every test an empty
     * postmortem directory.
     */
    private val base = File(app.filesDir, "postmortem").apply { deleteRecursively() }
    private val diagnostics = LogDiagnosticsRecorder(AndroidLogger())
    private val agent = DefaultProcessPostmortemAgent.create(app, base, AndroidLogger(), diagnostics)
    /**
     * The second argument matches the default ledger pid of 100 used by detect.
     */
    private val crashId = EventId.deterministic(2_000_000, 100)

    /**
     * Seeds an ANR exit record with the given pid and a timestamp in milliseconds.
     */
    private fun anr(pid: Int, millis: Long) = shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
        .addApplicationExitInfo(
            ApplicationExitInfoBuilder.newBuilder().setPid(pid).setTimestamp(millis)
                .setReason(ApplicationExitInfo.REASON_ANR).setDescription("Input dispatching timed out").build(),
        )

    /**
     * Each call gets a fresh RuntimeConfig and a ledger for the given pid, so only the remote JSON
     * and the pid vary between cases.
     */
    private fun detect(remote: String = "{}", pid: Int = 100) =
        agent.detect(PostmortemInput(ResolvedConfig(JSONObject(remote), RuntimeConfig()), ProcessLedger(pid, 1_000_000, null), null))

    @Test
    fun jvmCrashOutranksLaterAnrAndCleanupDeletesHandedOffTombstone() {
        TombstonesVault.DefaultFactory(diagnostics).forWrite(base).write(crashId, CrashType.JVM) { writeUtf8("trace") }
        anr(pid = 100, millis = 3_000)
        anr(pid = 200, millis = 1_500)

        // The JVM tombstone is attributed even though an ANR for the same pid 100 exists at a
        // later time.
        val result = detect()
        assertEquals(crashId, result.attributedToProcess?.id)
        assertEquals(listOf(EventType.CRASH_ANR, EventType.CRASH_ANR), result.unattributed.map { it.eventType })
        // Both ANRs come back unattributed with timestamps scaled by 1000: 1_500 ms gives
        // 1_500_000 and 3_000 ms gives 3_000_000. They are sorted because their order is not part
        // of the contract.
        assertEquals(listOf(1_500_000L, 3_000_000L), result.unattributed.map { it.occurredAt }.sorted())

        // Cleanup is expected to delete the handed-off tombstone but keep the directory, since
        // listFiles must return a non-null empty array.
        agent.cleanup(setOf(crashId))
        assertTrue(File(base, "crashes/tombstones").listFiles()!!.isEmpty())
    }

    @Test
    fun crashesOffOrMalformedLedgerFindNothing() {
        TombstonesVault.DefaultFactory(diagnostics).forWrite(base).write(crashId, CrashType.JVM) { writeUtf8("trace") }
        // A tombstone exists, yet crashes switched off remotely, or a ledger pid of 0, must both
        // yield the EMPTY result.
        assertEquals(PostmortemResult.EMPTY, detect(remote = """{"crashes":{"enabled":false}}"""))
        assertEquals(PostmortemResult.EMPTY, detect(pid = 0))
    }
}
