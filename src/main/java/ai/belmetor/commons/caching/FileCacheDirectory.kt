/*
 * Contract for holders of a cache directory, with default deletion that skips a null or missing
 * directory.
 */
package ai.belmetor.commons.caching

import java.io.File

import unnamed.FileDeleter

interface FileCacheDirectory {
    val fileDirectory: File?

    fun deleteFileDir() {
        val directory = fileDirectory?.takeIf { it.exists() } ?: return
        FileDeleter.delete(directory)
    }
}
