package ai.belmetor.crashv2.postmortem

import ai.belmetor.core.client.EventId
import java.io.Closeable
import java.io.IOException
import okio.BufferedSink

/**
 * Write side of the tombstones vault.
 *
 * The crash type is encoded in the file name and read back by
 * [TombstonesReader.readAll].
 *
 * @see TombstonesReader
 */
internal interface TombstonesWriter : Closeable {
    /**
     * Write one tombstone for the crash with id [id] in [type], writing the
     * payload into the sink passed to [content].
     *
     * @throws IOException if the underlying write fails.
     */
    @Throws(IOException::class)
    fun write(id: EventId, type: CrashType, content: BufferedSink.() -> Unit)
}
