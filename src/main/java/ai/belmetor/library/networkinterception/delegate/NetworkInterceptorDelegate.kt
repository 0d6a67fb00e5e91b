/*
 * Declares how one intercepted exchange is handled: request headers are turned into a non-null map
 * while the NetworkLogModel.Builder is available, then request and response bodies are read
 * through a BodyFactory and handed to onBodyReady with a length, yielding REQUEST and RESPONSE
 * values.
 */
package ai.belmetor.library.networkinterception.delegate

import ai.belmetor.library.networkinterception.model.NetworkLogModel
import unnamed.BodyFactory
import java.io.IOException

internal interface NetworkInterceptorDelegate<REQUEST, RESPONSE> {

    fun invalidateRequestHeaders(
        requestHeaders: Map<String, String?>,
        networkLogBuilder: NetworkLogModel.Builder,
    ): Map<String, String>

    @Throws(IOException::class)
    fun consumeRequestBody(
        requestHeaders: Map<String, String>,
        contentLength: Long,
        bodyFactory: BodyFactory,
        onBodyReady: (requestBody: String, requestLength: Long) -> Unit,
    ): REQUEST

    /**
     * url defaults to null, so implementations must cope with it being absent.
     */
    @Throws(IOException::class)
    fun consumeResponseBody(
        responseHeaders: Map<String, String?>,
        contentLength: Long,
        bodyFactory: BodyFactory,
        onBodyReady: (response: String, responseSize: Long) -> Unit,
        url: String? = null,
    ): RESPONSE
}
