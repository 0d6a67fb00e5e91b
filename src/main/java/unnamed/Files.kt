/*
 * File helpers of the crash vault: the OS trace stream factory and a directory flush.
 */
package unnamed

import java.io.File
import java.io.InputStream
import java.nio.channels.FileChannel
import java.nio.file.StandardOpenOption

/** Opens the trace that the OS kept for one exit record. */
typealias TraceStream = () -> InputStream?

/** Forces this file or directory's entries to storage; a platform that can't is left as is. */
fun File.flush() {
    runCatching { FileChannel.open(toPath(), StandardOpenOption.READ).use { it.force(true) } }
}
