/*
 * Stores crash tombstones as one file per crash in a crashes/tombstones directory under the given
 * base, with the event id, time and crash type held in each file name through CrashMarker. Writes
 * go through AtomicFile. readAll lists the directory and wraps each file whose name parses as a
 * Tombstone whose trace opens the file only on demand. delete then removes the files for ids the
 * caller has handed off, and it also removes any leftover staging files.
 */
package ai.belmetor.crashv2.postmortem

import ai.belmetor.core.client.EventId
import ai.belmetor.core.diagnostics.DiagnosticsRecorder
import ai.belmetor.core.diagnostics.reportException
import ai.belmetor.core.postmortem.TraceSource
import ai.belmetor.core.storage.AtomicFile
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import okio.BufferedSink
import okio.buffer
import okio.sink
import unnamed.flush

/**
 * Default tombstones vault backed by a single `crashes/tombstones/` directory.
 *
 *  - In [VaultMode.WRITE] mode, the directory is created at construction time.
 *  - In [VaultMode.RECOVERY] mode, the directory is left untouched.
 *
 * Staging files (`.txt.new`) are removed by [delete] regardless of mode.
 */
internal class DefaultTombstonesVault(
    @VaultMode mode: Int,
    base: File,
    private val diagnostics: DiagnosticsRecorder,
) : TombstonesVault {

    private val tombstonesDir: File = File(base, REL_PATH)

    init {
        // Only WRITE mode creates the directory. In RECOVERY mode a missing directory makes
        // listFiles return null, and readAll and delete both treat that as having no tombstones.
        if (mode == VaultMode.WRITE) tombstonesDir.mkdirs()
    }

    @Throws(IOException::class)
    override fun write(id: EventId, type: CrashType, content: BufferedSink.() -> Unit) {
        // readAll recovers the id, time and type only by parsing this name back with
        // CrashMarker.parse.
        val file = File(tombstonesDir, CrashMarker.of(id, type).fileName)
        AtomicFile(file).write { it.sink().buffer().apply(content).flush() }
    }

    override fun readAll(): List<Tombstone> {
        return runCatching {
            // listFiles returns null when the directory is missing or unreadable, and orEmpty
            // turns that into an empty list. Any thrown error is reported and also yields an empty
            // list, so callers get no exception.
            tombstonesDir.listFiles()
                ?.mapNotNull { file -> parse(file) }
                .orEmpty()
        }.onFailure { diagnostics.reportException(it, "crashes", "read-all") }
            .getOrElse { emptyList() }
    }

    override fun delete(handedOff: Set<EventId>) {
        tombstonesDir.listFiles()?.forEach { file ->
            try {
                // Each file is matched on its parsed event id. A name that fails to parse throws
                // and is skipped by the catch.
                if (CrashMarker.parse(file.name).eventId in handedOff) file.delete()
            } catch (e: Throwable) {
                // Files whose names can't be parsed are not tombstones; leave them.
            }
        }
        // Staging files are deleted in a second pass, whatever their id and whether or not it is
        // in handedOff.
        tombstonesDir.listFiles { _, name -> name.endsWith(".txt.new") }?.forEach { it.delete() }
    }

    override fun close() {
        tombstonesDir.flush()
    }

    private fun parse(file: File): Tombstone? = try {
        val marker = CrashMarker.parse(file.name)
        Tombstone(
            marker.eventId,
            marker.occurredAt,
            marker.type,
            object : TraceSource {
                // The length is read once, when the Tombstone is built, so later changes to the
                // file are not reflected. open makes a new stream on each call and throws if the
                // file has since been deleted.
                override val knownLength: Long = file.length()

                @Throws(FileNotFoundException::class)
                override fun open(): FileInputStream = file.inputStream()
            },
        )
    } catch (e: IllegalArgumentException) {
        // Malformed name → not a real tombstone. Skipped, not deleted.
        null
    }

    private companion object {
        private const val REL_PATH = "crashes/tombstones"
    }
}
