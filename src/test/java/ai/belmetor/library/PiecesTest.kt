package ai.belmetor.library

import ai.belmetor.commons.caching.FileCacheDirectory
import ai.belmetor.library.common.composition.Composite
import ai.belmetor.library.common.composition.any
import ai.belmetor.library.networkinterception.ExternalNetworkInterceptionConfig
import ai.belmetor.library.networkinterception.util.lcIsContentEncoded
import ai.belmetor.library.networkinterception.util.lcIsFileDownload
import ai.belmetor.library.networkv2.RateLimitedException
import java.io.File
import java.nio.file.Files
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PiecesTest {
    @Test
    fun rateLimitPeriodComesFromTheResponse() {
        assertEquals(60, RateLimitedException.fromResponse("""{"period":60}""").period)
        assertEquals(0, RateLimitedException.fromResponse(null).period)
        assertEquals(429, RateLimitedException.fromResponse("{}").requestCode)
        assertTrue(runCatching { RateLimitedException.fromResponse("not json") }.exceptionOrNull() is JSONException)
    }

    @Test
    fun excludedUrlsMatchTheirPatternsAndSkipBadOnes() {
        ExternalNetworkInterceptionConfig.excludedUrlPatternsRaw = " analytics\\.example , ([bad "
        assertTrue(ExternalNetworkInterceptionConfig.isUrlExcluded("https://analytics.example/v1"))
        assertFalse(ExternalNetworkInterceptionConfig.isUrlExcluded("https://api.example/v1"))
    }

    @Test
    fun headersTellDownloadsAndEncodings() {
        assertTrue(mapOf("content-type" to "application/octet-stream").lcIsFileDownload())
        assertTrue(mapOf("accept-ranges" to "bytes", "content-type" to "text/plain").lcIsFileDownload())
        assertFalse(mapOf("accept-ranges" to "bytes", "content-type" to "application/json").lcIsFileDownload())
        assertTrue(mapOf("content-encoding" to "gzip").lcIsContentEncoded())
        assertFalse(mapOf("content-encoding" to "IDENTITY").lcIsContentEncoded())
    }

    @Test
    fun compositeAnyWalksTheChain() {
        class Node(private val next: Any?) : Composite<Any> { override fun child() = next }
        val chain = Node(Node("leaf"))
        assertTrue(chain.any { it == "leaf" })
        assertFalse(chain.any { it == "other" })
    }

    @Test
    fun cacheDirectoryIsDeletedWithItsFiles() {
        val dir = Files.createTempDirectory("cache").toFile().apply { File(this, "a/b").mkdirs() }
        object : FileCacheDirectory { override val fileDirectory = dir }.deleteFileDir()
        assertFalse(dir.exists())
    }
}
