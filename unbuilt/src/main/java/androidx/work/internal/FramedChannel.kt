package androidx.work.internal

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.produce
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Splits the raw binary stream read from a [Transport] into length-prefixed frames, and writes the frames queued
 * through [sendFrame] to the same transport.
 */
public class FramedChannel constructor(
    public val id: Int,
    private val transport: Transport,
    private val direction: FramedChannel.Direction,
    private val listener: Listener,
    private val context: CoroutineContext,
) {
    public companion object {
        /**
         * Decode an incoming stream into message frames of variable size.
         *
         * The input byte array should be formatted as one or more, concatenated frames, with each prefixed by its
         * content length encoded as a 4-byte integer value, with the most-significant byte first.
         */
        public fun decodeFrames(bytes: ByteArray): List<ByteArray> {
            if (bytes.size < Int.SIZE_BYTES)
                return ArrayList()

            val decoded = ArrayList<ByteArray>()

            var offset = 0
            do {
                val start = offset + Int.SIZE_BYTES
                val size = ByteBuffer.wrap(bytes.copyOfRange(offset, start)).order(ByteOrder.BIG_ENDIAN).int

                if (size < 0)
                    throw IllegalStateException("Invalid frame length: $size")
                if (size > bytes.size - start)
                    return decoded

                // Move past the size prefix and the content
                offset = start + size

                decoded.add(bytes.copyOfRange(start, size + start))
            } while (offset + Int.SIZE_BYTES <= bytes.size)

            return decoded
        }
    }

    public var isClosed: Boolean = false
        private set

    private val scope = CoroutineScope(context)

    private val buffer = Channel<ByteArray>(4096)

    private var onRelease: () -> Unit = {}

    private var writeJob: Job? = null

    init {
        if (direction !== Direction.RECEIVING) {
            // Writes every queued frame to the transport
            writeJob = scope.launch {
                listener.onSendReady(this@FramedChannel)

                var error: Throwable? = null

                try {
                    while (isActive && !buffer.isClosedForReceive) {
                        val frame = buffer.receive()
                        withContext(context) { transport.write(frame) }
                    }
                } catch (exception: Throwable) {
                    error = exception
                }

                // A close releases the channel first; the exception it causes here is no failure.
                if (error !== null && !isClosed)
                    listener.onSendFailure(this@FramedChannel, error)

                release()
            }
        }
    }

    public val channel: ReceiveChannel<ByteArray> = if (direction !== Direction.SENDING) {
        scope.produce(capacity = 4096) {
            listener.onReceiveReady(this@FramedChannel)

            val data = ByteArray(4096)
            var buffer = ByteArray(0)

            var error: Throwable? = null

            try {
                while (isActive) {
                    val size = withContext(context) { transport.read(data) }

                    buffer += data.copyOf(size)

                    val frames = decodeFrames(buffer)
                    frames.forEach { send(it) }

                    val totalSize = frames.sumOf { it.size + Int.SIZE_BYTES }
                    if (totalSize == 0) {
                        // Nothing complete was decoded, keep the whole buffer
                    } else if (totalSize == buffer.size) {
                        buffer = ByteArray(0)
                    } else {
                        buffer = buffer.copyOfRange(totalSize, buffer.size)
                    }
                }
            } catch (exception: Throwable) {
                error = exception
            }

            if (error !== null && !isClosed) {
                channel.close()
                listener.onReceiveFailure(this@FramedChannel, error)
            }

            release()
        }
    } else Channel(Channel.RENDEZVOUS)

    public val instanceHash: Int = hashCode()

    public suspend fun sendFrame(content: ByteArray) {
        val size = content.size

        // Prefix with the content length
        val buffer = ByteBuffer.allocate(Int.SIZE_BYTES + size)
        buffer.order(ByteOrder.BIG_ENDIAN)
            .putInt(size)
            .put(content)

        this.buffer.send(buffer.array())
    }

    /**
     * Attempts to close this [FramedChannel]. All buffered data not already dispatched to the underlying I/O source will
     * be discarded.
     */
    public fun close() {
        if (isClosed)
            return

        listener.onClosing(this)
        release()
    }

    /**
     * Releases all resources owned by this [FramedChannel] instance. Resources include the outgoing buffer, the
     * transport and the active write job.
     */
    private fun release() {
        if (isClosed)
            return
        isClosed = true

        buffer.close()

        if (direction !== Direction.SENDING) {
            try {
                transport.close()
            } catch (exception: Throwable) {
                // Ignore
            }
        }

        writeJob?.let {
            if (it.isActive) {
                it.cancel()
            }
        }

        onRelease()
    }

    public enum class Direction {
        RECEIVING,
        SENDING,
        BOTH
    }

}
