/*
 * Renders one JVM crash as UTF-8 text into a stream the caller owns. The sections come in a fixed
 * order: header lines, the throwable with its suppressed and cause chain, a block for every dumped
 * thread sorted by tid, and an end line. Free-text values such as messages and names are escaped
 * so that each stays on one output line. All output goes through one BufferedWriter that is
 * flushed once at the end.
 */
package ai.belmetor.crashv2.jvm

import java.io.BufferedWriter
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.io.Writer
import java.util.Collections
import java.util.IdentityHashMap

/** Writes a JVM crash as a text dump: preamble, throwable chain, all threads and a trailer. */
public class JvmCrashFormatter {

    /**
     * `pid` and `occurredAtMicros` are only printed, in the header and trailer lines.
     */
    public fun format(
        out: OutputStream,
        throwable: Throwable,
        threads: Map<Thread, Array<StackTraceElement>>,
        crashingThread: Thread,
        mainThread: Thread?,
        pid: Int,
        occurredAtMicros: Long,
    ) {
        // The stream is only flushed; closing it is left to the caller.
        val writer = BufferedWriter(OutputStreamWriter(out, Charsets.UTF_8))
        // The blank lines separate the header, throwable and thread sections.
        appendPreamble(writer, crashingThread, pid, occurredAtMicros)
        writer.append('\n')
        appendThrowable(writer, throwable)
        writer.append('\n')
        appendThreads(writer, threads, crashingThread, mainThread)
        appendTrailer(writer, pid)
        // Without this flush, output still buffered in the BufferedWriter would never reach `out`,
        // because the writer is not closed.
        writer.flush()
    }

    private fun appendPreamble(writer: Writer, crashingThread: Thread, pid: Int, occurredAtMicros: Long) {
        writer.append("----- pid $pid at $occurredAtMicros -----").append('\n')
        writer.append("Dump version: $DUMP_VERSION").append('\n')
        writer.append("Crash type: JVM unhandled exception").append('\n')
        writer.append("""Crashed thread: "${crashingThread.name.escapeQuoted()}" tid=${crashingThread.id}""")
            .append('\n')
    }

    /**
     * The seen set compares by identity, not `equals`, and one set is shared by the whole
     * recursion. A throwable reached twice, as a cause or as a suppressed exception, is printed
     * once and afterwards shown as a circular reference.
     */
    private fun appendThrowable(writer: Writer, root: Throwable) {
        appendChain(
            writer = writer,
            firstThrowable = root,
            captionText = "",
            indent = "",
            seen = Collections.newSetFromMap(IdentityHashMap<Throwable, Boolean>()),
        )
    }

    private fun appendChain(
        writer: Writer,
        firstThrowable: Throwable,
        captionText: String,
        indent: String,
        seen: MutableSet<Throwable>,
    ) {
        // Causes are walked in this loop and suppressed exceptions by recursion, one tab deeper.
        // For A with suppressed C and cause B, the lines are "A", "\tat …", "\tSuppressed: C",
        // "\t\tat …", then "Caused by: B".
        var throwable: Throwable? = firstThrowable
        var caption = captionText
        while (throwable != null) {
            // Hitting an already seen throwable ends only the current chain; the caller's loop
            // continues.
            if (!seen.add(throwable)) {
                writer.append("$indent${caption}[CIRCULAR REFERENCE: ${throwable.descriptor()}]").append('\n')
                return
            }
            writer.append("$indent$caption${throwable.descriptor()}").append('\n')
            throwable.stackTrace.forEach { line ->
                writer.append("$indent\tat $line").append('\n')
            }
            throwable.suppressed.forEach { suppressed ->
                appendChain(writer, suppressed, "Suppressed: ", "$indent\t", seen)
            }
            throwable = throwable.cause
            caption = "Caused by: "
        }
    }

    /**
     * A null message yields only the class name. A multi-line message is escaped onto one line.
     */
    private fun Throwable.descriptor(): String =
        message?.let { "${javaClass.name}: ${it.escapeLine()}" } ?: javaClass.name

    private fun appendThreads(
        writer: Writer,
        threads: Map<Thread, Array<StackTraceElement>>,
        crashingThread: Thread,
        mainThread: Thread?,
    ) {
        writer.append("DALVIK THREADS (${threads.size}):").append('\n')
        // Sorting by tid gives a stable order no matter how the map iterates.
        threads.entries.sortedBy { it.key.id }.forEach { (thread, frames) ->
            writeThread(writer, thread, frames, crashingThread, mainThread)
        }
    }

    private fun writeThread(
        writer: Writer,
        thread: Thread,
        frames: Array<StackTraceElement>,
        crashingThread: Thread,
        mainThread: Thread?,
    ) {
        val daemonTag = if (thread.isDaemon) "daemon " else ""
        writer.append("\"${thread.name.escapeQuoted()}\" ${daemonTag}prio=${thread.priority} tid=${thread.id} ${thread.state}")
            .append('\n')
        // The flags compare by identity. A null `mainThread` makes main=false for every thread.
        writer.append("""  | ${groupMeta(thread)} daemon=${thread.isDaemon} main=${thread === mainThread} crashed=${thread === crashingThread}""")
            .append('\n')
        if (frames.isEmpty()) {
            writer.append("  (no managed stack frames)").append('\n')
        } else {
            frames.forEach { writer.append("  at $it").append('\n') }
        }
    }

    private fun groupMeta(thread: Thread): String {
        // `getThreadGroup` returns null once a thread has terminated, so that case gets a fixed
        // placeholder.
        val group = thread.threadGroup ?: return "group=(none)"
        return "group=\"${group.name.escapeQuoted()}\" maxPrio=${group.maxPriority} active=${group.activeCount()}"
    }

    private fun appendTrailer(
        writer: Writer,
        pid: Int,
    ) {
        writer.append("----- end $pid -----").append('\n')
    }

    /**
     * Quotes are escaped after `escapeLine`, so for a"b followed by a newline the result is
     * a\"b\n.
     */
    private fun String.escapeQuoted(): String = escapeLine().replace("\"", "\\\"")

    /**
     * Backslashes must be doubled first. Otherwise the backslashes inserted for \n, \r and \t
     * would be doubled again.
     */
    private fun String.escapeLine(): String =
        replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t")

    private companion object {
        const val DUMP_VERSION: Int = 1
    }
}
