package ai.belmetor.core.datahub

import java.io.IOException

/** Scoped store of pending data; the phoenix start hands [EmptyDataHub] to its client. */
interface DataHub {
    fun hasData(scope: Int): Boolean

    fun drain(scope: Int): DataBatch
}

/** A drained scope: written onto a listener, removed from the hub on [commit]. */
interface DataBatch {
    val key: String

    @Throws(IOException::class)
    fun writeTo(listener: DataHubListener)

    fun commit()
}

interface DataHubListener {
    fun startSegment(id: SegmentId, contentLength: Long)

    @Throws(IOException::class)
    fun writePayload(buffer: ByteArray, offset: Int, length: Int)

    fun endSegment()

    fun reportAnomaly(anomaly: DataHubAnomaly)
}

interface DataHubAnomaly {
    class PartitionQuarantined(private val partition: String, private val bytesLost: Long?) : DataHubAnomaly {
        fun partition() = partition

        fun bytesLost() = bytesLost
    }
}

enum class SegmentId {
    LIVE_LOGS, APM, MULTI_PURPOSE, LIVE_SCREENSHOTS, TOMBSTONE_LOGS, TOMBSTONE_SCREENSHOTS;

    fun tag(): String = name
}

/** The hub of this SDK: nothing puts data into it yet, so every scope is empty and none is drained. */
internal object EmptyDataHub : DataHub {
    override fun hasData(scope: Int) = false

    override fun drain(scope: Int): DataBatch = throw IllegalStateException("DataHub scope $scope is empty")
}
