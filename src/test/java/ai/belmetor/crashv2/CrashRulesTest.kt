/*
 * Checks two crash-reporting rules. The crash and fatal-ANR configurators each derive an enabled
 * flag from remote JSON together with a runtime host flag. The JVM crash formatter renders an
 * exception graph, with its threads, as delimited text. The first test resolves both configurators
 * twice against a single shared RuntimeConfig. The second test builds a cause cycle and checks
 * exact fragments of the output.
 */
package ai.belmetor.crashv2

import ai.belmetor.core.config.ResolvedConfig
import ai.belmetor.core.config.RuntimeConfig
import ai.belmetor.crashv2.anr.TerminalAnrsConfigurator
import ai.belmetor.crashv2.jvm.JvmCrashFormatter
import java.io.ByteArrayOutputStream
import org.json.JSONObject
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CrashRulesTest {
    @Test
    fun remoteCeilingAndHostFlagMustBothAllowAndCeilingOutlivesAResolveWithoutRemote() {
        // The same RuntimeConfig feeds every resolve, so the host flag set before the second round
        // is seen by both configurators.
        val runtime = RuntimeConfig()
        val crashes = CrashReportingConfigurator()
        val anrs = TerminalAnrsConfigurator()
        // Crashes are off while fatal ANRs are on, and the ANR configurator is expected to report
        // enabled on its own despite the crash flag.
        val off = JSONObject("""{"crashes":{"enabled":false,"fatal_anrs":{"enabled":true}}}""")
        crashes.resolve(ResolvedConfig(off, runtime))
        anrs.resolve(ResolvedConfig(off, runtime))
        assertFalse(crashes.current.effectiveEnabled)
        assertTrue(anrs.current.effectiveEnabled)

        runtime.setRuntime(TerminalAnrsConfigurator.KEY_HOST, false)
        // The second round has no remote JSON: crashes are expected to stay disabled, and ANRs now
        // turn off because the host flag is false.
        crashes.resolve(ResolvedConfig(null, runtime))
        anrs.resolve(ResolvedConfig(null, runtime))
        assertFalse(crashes.current.effectiveEnabled)
        assertFalse(anrs.current.effectiveEnabled)
    }

    @Test
    fun formatterEscapesMessagesAndWalksSuppressedCausesAndCycles() {
        val root = IllegalStateException("line1\nline2")
        val cause = RuntimeException("cause", root)
        // This makes root and cause point at each other, so the formatter must detect the cycle
        // and print a CIRCULAR REFERENCE line instead of looping.
        root.initCause(cause)
        root.addSuppressed(Exception("quiet"))
        // Empty traces keep the output down to the headline, suppressed and cause lines that the
        // assertions match.
        root.stackTrace = emptyArray()
        cause.stackTrace = emptyArray()
        // The quote in the thread name checks that names are escaped, shown in the expected output
        // as \" inside the quoted name.
        val worker = Thread("w\"1")
        val out = ByteArrayOutputStream()
        // 7 and 99 reappear as the pid and time in the header, and 7 again in the footer line.
        JvmCrashFormatter().format(out, root, mapOf(worker to emptyArray()), worker, null, 7, 99)
        val text = out.toString(Charsets.UTF_8.name())

        assertTrue(text.startsWith("----- pid 7 at 99 -----\n"))
        assertTrue(text.contains("Crashed thread: \"w\\\"1\" tid=${worker.id}\n"))
        // The newline in the message comes out as a literal backslash-n, and each suppressed
        // exception follows on a tab-indented Suppressed line.
        assertTrue(text.contains("java.lang.IllegalStateException: line1\\nline2\n\tSuppressed: java.lang.Exception: quiet\n"))
        assertTrue(text.contains("Caused by: java.lang.RuntimeException: cause\nCaused by: [CIRCULAR REFERENCE: java.lang.IllegalStateException: line1\\nline2]\n"))
        // A thread whose stack is empty still gets a header line with main and crashed flags,
        // followed by a placeholder line.
        assertTrue(text.contains("main=false crashed=true\n  (no managed stack frames)\n"))
        assertTrue(text.endsWith("----- end 7 -----\n"))
    }
}
