package ai.belmetor.core.session

import ai.belmetor.core.serialization.JsonSerializable
import ai.belmetor.core.serialization.JsonStreamWriter

class SessionInfo(val id: String, val launchId: String) : JsonSerializable {
    override fun serialize(writer: JsonStreamWriter) {
        writer.beginObject().name("id").value(id).name("launch_id").value(launchId).endObject()
    }
}

/** Gives the current session, or `null` when none is running; the phoenix start gives its own. */
fun interface SessionProvider {
    fun current(): SessionInfo?
}
