/*
 * Represents a 429 reply as a RequestException that carries a rate-limit period parsed from the
 * JSON response body; RATE_LIMIT_REACHED is a format string with one %s slot.
 */
package ai.belmetor.library.networkv2

import org.json.JSONException
import org.json.JSONObject

internal data class RateLimitedException(
    val period: Int,
) : RequestException(requestCode = 429) {
    companion object {
        const val RATE_LIMIT_REACHED =
            "You've reached the maximum number of requests in %s." +
                " You can read more about our rate limiting policy at this link: " +
                "https://docs.sdk-vendor.example/docs/rate-limits"

        @JvmStatic
        @Throws(JSONException::class)
        fun fromResponse(response: String?): RateLimitedException {
            // {"period":60} gives 60; a null response or a missing or non-integer period gives 0,
            // and malformed JSON throws JSONException.
            val period = response?.let { JSONObject(it).optInt("period", 0) } ?: 0
            return RateLimitedException(period)
        }
    }
}
