/*
 * Stages each payload in a sibling file with a .new suffix and renames it onto the target, so the
 * target only ever changes by a whole-file rename. The constructor validates the paths and fixes
 * the sibling name once. A read discards any sibling left by a write that never reached its
 * rename, while exists and read look only at the target.
 */
package ai.belmetor.core.storage

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream

/**
 * Crash-safe write-then-rename file primitive: readers see either the old file or the new
 * file, never a partial one.
 *
 * Callers write the entire payload via [write] and read it back via [read]. If an incomplete
 * file was left behind from a crashed write, [read] recovers to the previous good content
 * when it exists.
 */
public class AtomicFile(private val baseFile: File) {
    /**
     * Set to the base name plus ".new" in the same directory; for example, data.json gives
     * data.json.new. Staying in the same directory is what lets renameTo move it onto the base
     * file.
     */
    private val tmpFile: File

    init {
        val parent =
            baseFile.parentFile ?: throw IllegalArgumentException(
                "AtomicFile: baseFile must have a parent directory (got ${baseFile.absolutePath})",
            )
        // Checked only once here; if the directory disappears later, opening the tmp stream in
        // write throws FileNotFoundException, an IOException.
        if (!parent.exists() || !parent.isDirectory) {
            throw IllegalArgumentException(
                "AtomicFile: parent must exist and be a directory (got ${parent.absolutePath})",
            )
        }
        if (baseFile.isDirectory) {
            throw IllegalArgumentException(
                "AtomicFile: baseFile must not be an existing directory (got ${baseFile.absolutePath})",
            )
        }
        tmpFile = File(parent, "${baseFile.name}.new")
    }

    /** Delete the base file and any tmp sibling. Returns true only if both operations succeed. */
    public fun delete(): Boolean {
        val deleted = baseFile.delete()
        val deletedTmp = tmpFile.delete()
        // Boolean and evaluates both sides, so the tmp delete runs even when the base delete
        // fails. File.delete returns false for an absent file, so the result is false whenever
        // either file was already missing.
        return deleted and deletedTmp
    }

    public fun exists(): Boolean = baseFile.exists()

    /**
     * Reads the file contents. If a leftover tmp file exists (indicating a prior write
     * was interrupted before the rename), it is deleted. Returns null if no file exists.
     */
    public fun read(): ByteArray? {
        // Runs before the existence check, so even a read that returns null clears a stale tmp
        // file.
        tmpFile.delete()
        if (!baseFile.exists()) return null
        return baseFile.readBytes()
    }

    /**
     * Writes the output of [block] atomically: tmp file is fully written, flushed, then renamed
     * over the base file. If the process crashes during the tmp write, the base file is
     * untouched and [read] will still recover the last complete write.
     */
    @Throws(IOException::class)
    public fun write(block: (OutputStream) -> Unit) {
        // FileOutputStream truncates any existing tmp file, and use closes the stream even if
        // block throws. The exception then propagates, the rename is skipped and the base file
        // keeps its previous bytes.
        FileOutputStream(tmpFile).use { fos ->
            block(fos)
            fos.flush()
        }
        // renameTo signals failure by returning false instead of throwing, so the failure is
        // turned into an IOException here.
        if (!tmpFile.renameTo(baseFile)) {
            throw IOException(
                "AtomicFile: failed to rename ${tmpFile.absolutePath} -> ${baseFile.absolutePath}",
            )
        }
    }

    /** Convenience overload that writes all bytes. */
    @Throws(IOException::class)
    public fun write(content: ByteArray) {
        write { it.write(content) }
    }
}
