package unnamed

import java.io.File

object FileDeleter {
    /**
     * Deletes [file] and, for a directory, everything under it.
     */
    @JvmStatic
    fun delete(file: File) {
        file.deleteRecursively()
    }
}
