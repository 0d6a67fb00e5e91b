/*
 * Reads and classifies HTTP headers held in a string map, using lowercase key constants and
 * case-insensitive value checks to tell gzip, streaming, JSON, multipart, protobuf and download
 * bodies apart.
 */
package ai.belmetor.library.networkinterception.util

private const val LC_ACCEPT_RANGES_HEADER_KEY = "accept-ranges"
private const val LC_APOLLO_GQL_QUERY_HEADER_KEY = "x-apollo-operation-name"
private const val LC_CONTENT_ENCODING_HEADER_KEY = "content-encoding"
private const val LC_CONTENT_LENGTH_KEY = "content-length"
private const val LC_CONTENT_TYPE_KEY = "content-type"
private const val LC_EVENT_STREAM_CONTENT_TYPE = "text/event-stream"
private const val LC_GZIPPED_CONTENT_ENCODING = "gzip"
private const val LC_IDENTITY_CONTENT_ENCODING = "identity"
private const val LC_JSON_CONTENT_TYPE = "application/json"
private const val LC_MULTI_PART_PREFIX = "multipart"
private const val LC_OCTET_STREAM_CONTENT_TYPE = "application/octet-stream"
private const val LC_PROTO_BUF_CONTENT_TYPE = "application/protobuf"
private const val LC_PROTO_BUF_X_CONTENT_TYPE = "application/x-protobuf"

/**
 * These lookups use plain get with lowercase keys, so a map with keys like "Content-Type" must go
 * through toLowerCaseKeys first or every lookup returns null.
 */
internal fun Map<String, String?>.lcApolloGQLQuery() = get(LC_APOLLO_GQL_QUERY_HEADER_KEY)

internal fun Map<String, String?>.lcContentEncoding() = get(LC_CONTENT_ENCODING_HEADER_KEY)

/**
 * A missing or non-numeric value, such as "abc", yields null rather than throwing.
 */
internal fun Map<String, String?>.lcContentLength() = get(LC_CONTENT_LENGTH_KEY)?.toLongOrNull()

internal fun Map<String, String?>.lcContentType() = get(LC_CONTENT_TYPE_KEY)

internal fun Map<String, String?>.lcHasAcceptRangesHeader() =
    containsKey(LC_ACCEPT_RANGES_HEADER_KEY)

/**
 * Any encoding other than identity counts, so "GZIP" or "br" give true, while "Identity" or an
 * absent header give false.
 */
internal fun Map<String, String?>.lcIsContentEncoded(): Boolean {
    val contentHeader = lcContentEncoding()
    return contentHeader != null && !contentHeader.equals(LC_IDENTITY_CONTENT_ENCODING, true)
}

internal fun Map<String, String?>.lcIsEventStream(): Boolean {
    val contentHeader = lcContentType()
    // startsWith lets parameters follow the type, so "text/event-stream; charset=utf-8" still
    // matches.
    return contentHeader?.startsWith(LC_EVENT_STREAM_CONTENT_TYPE, true) ?: false
}

/**
 * Example: an accept-ranges header with "text/plain" counts as a download, but the same header
 * with "application/json" does not, unless the type is octet-stream.
 */
internal fun Map<String, String?>.lcIsFileDownload() =
    lcIsOctetStream() || (lcHasAcceptRangesHeader() && !lcIsJsonContentType())

internal fun Map<String, String?>.lcIsGZipped() =
    lcContentEncoding()?.equals(LC_GZIPPED_CONTENT_ENCODING, true) ?: false

internal fun Map<String, String?>.lcIsJsonContentType(): Boolean {
    val contentHeader = lcContentType()
    return contentHeader?.startsWith(LC_JSON_CONTENT_TYPE, true) ?: false
}

internal fun Map<String, String?>.lcIsMultiPart(): Boolean {
    val contentHeader = lcContentType()
    // contains, not startsWith, so any content type with "multipart" anywhere in it matches, such
    // as "multipart/form-data; boundary=x".
    return contentHeader?.contains(LC_MULTI_PART_PREFIX, true) ?: false
}

internal fun Map<String, String?>.lcIsOctetStream(): Boolean {
    val contentHeader = lcContentType()
    return contentHeader?.startsWith(LC_OCTET_STREAM_CONTENT_TYPE, true) ?: false
}

internal fun Map<String, String?>.lcIsProtobuf(): Boolean {
    val contentHeader = lcContentType()
    return contentHeader?.run {
        startsWith(LC_PROTO_BUF_CONTENT_TYPE, true) ||
            startsWith(LC_PROTO_BUF_X_CONTENT_TYPE, true)
    } ?: false
}

/**
 * When two keys differ only in case, mapKeys keeps the value of the later entry.
 */
internal fun Map<String, String?>.toLowerCaseKeys() =
    mapKeys { (key, _) ->
        key.lowercase()
    }
