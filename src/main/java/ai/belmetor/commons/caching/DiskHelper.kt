/*
 * Builds the on-disk layout for crash incidents: a "crash-reports" folder inside the internal
 * directory, a per-incident folder named prefix_incidentId under it, and timestamped state files
 * in that folder. It also moves the visual user steps file into the incident folder.
 */
package ai.belmetor.commons.caching

import ai.belmetor.library.internal.storage.DiskUtils
import ai.belmetor.library.internal.storage.ProcessedUri
import ai.belmetor.library.util.FileUtils
import ai.belmetor.library.visualusersteps.VisualUserStepsHelper

import android.content.Context
import android.net.Uri

import java.io.File

import unnamed.StringUtils

object DiskHelper {
    /**
     * The .nomedia marker keeps media scanners out of this folder; any failure is swallowed, so
     * callers still get the directory.
     */
    private fun createNoMediaFile(parentDir: File) {
        try {
            val file = File(parentDir, ".nomedia")
            if (!file.exists()) {
                file.createNewFile()
            }
        } catch (ignored: Throwable) {
        }
    }

    @JvmStatic
    fun getCrashesInternalDirectory(ctx: Context): File {
        val crashesDirectory = File(DiskUtils.getInstabugInternalDirectory(ctx), "crash-reports")
        if (!crashesDirectory.exists()) {
            crashesDirectory.mkdirs()
        }

        // Runs on every call, so an existing folder that lacks the marker gets one.
        createNoMediaFile(crashesDirectory)

        return crashesDirectory
    }

    /**
     * Example: prefix "crash" and id "42" give crash-reports/crash_42; this folder is not created
     * here.
     */
    @JvmStatic
    fun getIncidentSavingDirectory(ctx: Context, prefix: String, incidentId: String): File =
        File(getCrashesInternalDirectory(ctx), StringUtils.join(prefix, '_', incidentId))

    /**
     * The name uses the current millis, so two calls within one millisecond return the same file.
     */
    @JvmStatic
    fun getIncidentStateFile(savingDir: File, prefix: String): File =
        File(savingDir, "${prefix}_${System.currentTimeMillis()}.txt")

    @JvmStatic
    fun getIncidentStateFileJson(savingDir: File, prefix: String): File =
        File(savingDir, "${prefix}_${System.currentTimeMillis()}.json")

    @JvmStatic
    fun getReproScreenshotsZipPath(
        ctx: Context,
        incidentId: String,
        savingDir: File,
        screenshotsDir: File,
    ): Pair<String, Boolean> {
        val visualUserStepsFile: ProcessedUri =
            VisualUserStepsHelper.getVisualUserStepsFile(
                ctx,
                incidentId,
                screenshotsDir,
            )
        val inputUri: Uri? = visualUserStepsFile.uri

        // Copies the steps file into savingDir and deletes the source; the result is paired with
        // the source's encryption flag.
        val outputPath =
            FileUtils.copyAndDeleteOriginalFile(
                ctx,
                inputUri?.path,
                savingDir.absolutePath + "/",
            )

        return Pair(outputPath, visualUserStepsFile.isUriEncrypted)
    }
}
