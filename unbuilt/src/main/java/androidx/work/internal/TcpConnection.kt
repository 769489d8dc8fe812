package androidx.work.internal

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.net.InetSocketAddress
import java.net.Socket
import kotlin.coroutines.coroutineContext
import kotlin.time.TimeSource

/**
 * Opens one TCP socket per connect call and pumps what it reads either to dataHandler or, when
 * none is set, to the incoming channel.
 */
class TcpConnection(
    dnsResolver: DnsResolver,
    settings: Settings2
) : Connection {
    private val dnsResolver = dnsResolver
    private val settings = settings
    private var socket: Socket? = null
    private var readJob: Job? = null

    override var dataHandler: (suspend (ByteArray) -> Unit)? = null
    /**
     * Unlimited capacity so the read loop never suspends on send while nobody drains incoming.
     */
    private val channel = Channel<ByteArray>(Channel.UNLIMITED)
    override val incoming: ReceiveChannel<ByteArray> = channel

    override var closeHandler: (suspend (Boolean) -> Unit)? = null

    // Passed to the close handler when reading stops or sending fails; never set to true here.
    private var closeFlag: Boolean = false

    override suspend fun connect(host: String, port: Int, ipVersion: IpVersion): Result<ConnectionInfo> {
        return runCatching {
            settings.logConnecting(this, host, port)
            val nextAddressResult = dnsResolver.queryRecords(host, ipVersion.family)
                ?: return Result.failure(NoAddress(host))
            val ipAddress = nextAddressResult.first
            val addressRecord = nextAddressResult.second
            val inetSocketAddress = InetSocketAddress(ipAddress, port)
            val connectStartMark = TimeSource.Monotonic.markNow()
            // A failed socket connect is reported as Chunk rather than the underlying exception,
            // and is not logged as "Failed to open" since the early return bypasses the outer
            // result.
            val connectedSocket = runCatching { Socket().also { it.connect(inetSocketAddress) } }
                .getOrElse { return Result.failure(Chunk()) }

            // Covers only the socket connect, not the address lookup; e.g. a mark taken at 0 ms
            // and read at 37 ms gives 37.
            val connectMillis = connectStartMark.elapsedNow().inWholeMilliseconds.toInt()
            // Launched in the caller's context, so the read loop lives as long as that context and
            // is cancelled by close; the blocking reads run on the IO dispatcher, not the caller's
            // thread.
            readJob = CoroutineScope(coroutineContext).launch(Dispatchers.IO) {
                val readResult = runCatching {
                    val socketInputStream = connectedSocket.getInputStream()
                    val buffer = ByteArray(4096)
                    while (isActive) {
                        // Blocks an IO thread until data, end of stream or a socket error;
                        // isActive is only checked between reads.
                        val bytesRead = socketInputStream.read(buffer)
                        settings.logReceived(this@TcpConnection, bytesRead)
                        // End of stream: after this the handler is invoked with true and the
                        // trailing close below is skipped.
                        if (bytesRead == -1) {
                            close(q5.r_2("Tcp connection is over"))
                            this@TcpConnection.closeHandler?.invoke(true)
                            return@launch
                        }
                        // Copied because the buffer is reused by the next read.
                        val receivedBytes = buffer.copyOf(bytesRead)
                        val dataHandlerCallback = this@TcpConnection.dataHandler
                        if (dataHandlerCallback != null) {
                            dataHandlerCallback(receivedBytes)
                        } else {
                            this@TcpConnection.channel.send(receivedBytes)
                        }
                    }
                }
                val readException = readResult.exceptionOrNull()
                if (readException == null) {
                    close(null)
                } else {
                    settings.logFailure(this@TcpConnection, "Failure to read", readException)
                    close(readException)
                }
                this@TcpConnection.closeHandler?.invoke(this@TcpConnection.closeFlag)
            }
            // Stored only after the read job is launched, so send sees no socket until connect has
            // returned.
            socket = connectedSocket
            ConnectionInfo(ipAddress.address, addressRecord.dnsServer, addressRecord.dnsMillis, connectMillis)
        }.also { finalResult ->
            if (finalResult.isFailure) {
                settings.logFailure(this@TcpConnection, "Failed to open", finalResult.exceptionOrNull())
            }
        }
    }

    override suspend fun send(bytes: ByteArray) {
        withContext(coroutineContext) {
            runCatching {
                // Before connect or after close there is no socket and the bytes are dropped
                // without error.
                val outputStream = socket?.getOutputStream() ?: return@runCatching null
                settings.logSent(this@TcpConnection, bytes.size)
                outputStream.write(bytes)
                outputStream.flush()
            }.onFailure { error ->
                close(error)
                this@TcpConnection.closeHandler?.invoke(this@TcpConnection.closeFlag)
            }
        }
    }

    override suspend fun close(e: Throwable?) {
        settings.logClose(this)
        // Closing the channel with e lets consumers of incoming see the same cause.
        channel.close(e)
        readJob?.cancel()
        runCatching { socket?.close() }
        socket = null
    }
}
