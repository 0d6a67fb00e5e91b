/*
 * Exception carrying a request code; toString shows the message only when it is non-empty.
 */
package ai.belmetor.library.networkv2

internal open class RequestException(
    val requestCode: Int,
    message: String = "",
) : Exception(message) {
    override fun toString(): String =
        "RequestException(" +
            "requestCode = $requestCode" +
            (if (message.isNullOrEmpty()) "" else ", message= $message") +
            ") "
}
