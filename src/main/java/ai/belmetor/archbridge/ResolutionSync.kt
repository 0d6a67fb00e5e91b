package ai.belmetor.archbridge

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Fetches the architecture rollout for this app and records it for the next process.
 */
interface ResolutionSync {
    /** Fetches the rollout; returns false when it could not be fetched. */
    fun sync(): Boolean
}

/**
 * Asks `$baseUrl/arch` whether this app runs phoenix, keeps the answer in [stateCoinFile] and
 * creates or deletes [markerFile] to match. The system property `belmetor.baseUrl` overrides
 * [baseUrl].
 */
internal class ResolutionSyncImpl(
    private val baseUrl: String,
    private val appToken: String,
    private val versionName: String,
    private val osName: String,
    private val markerFile: File,
    private val stateCoinFile: File,
) : ResolutionSync {
    override fun sync(): Boolean = runCatching {
        val url = URL("${System.getProperty("belmetor.baseUrl", baseUrl)}/arch?os=$osName&version=$versionName")
        val connection = url.openConnection() as HttpURLConnection
        connection.setRequestProperty("Authorization", "Token $appToken")
        val body = connection.inputStream.use { it.readBytes().decodeToString() }
        markerFile.parentFile?.mkdirs()
        stateCoinFile.writeText(body)
        if (JSONObject(body).optBoolean("phoenix")) markerFile.createNewFile() else markerFile.delete()
    }.isSuccess
}
