package ai.belmetor.core.serialization

/**
 * A value that writes itself as JSON through a [JsonStreamWriter].
 */
interface JsonSerializable {
    fun serialize(writer: JsonStreamWriter)
}
