package androidx.work.internal

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import kotlin.coroutines.coroutineContext
import kotlin.time.TimeSource

/**
 * Connected datagram socket; each received datagram is delivered whole to dataHandler or, without
 * one, to the incoming channel.
 */
class UdpConnection(
    dnsResolver: DnsResolver,
    settings: Settings2
) : Connection {
    private val dnsResolver = dnsResolver
    private var socket: DatagramSocket? = null
    private var readJob: Job? = null

    override var dataHandler: (suspend (ByteArray) -> Unit)? = null
    private val channel = Channel<ByteArray>(Channel.UNLIMITED)
    override val incoming: ReceiveChannel<ByteArray> = channel
    private val settings = settings

    override var closeHandler: (suspend (Boolean) -> Unit)? = null

    override suspend fun connect(host: String, port: Int, ipVersion: IpVersion): Result<ConnectionInfo> {
        return runCatching {
            settings.logConnecting(this@UdpConnection, host, port)
            val queryResult = dnsResolver.queryRecords(host, ipVersion.family)
                ?: return Result.failure(NoAddress(host))
            val ipAddress = queryResult.first
            val addressRecord = queryResult.second
            val inetSocketAddress = InetSocketAddress(ipAddress, port)
            val startMark = TimeSource.Monotonic.markNow()
            val connectionResult = runCatching {
                val datagramSocket = DatagramSocket()
                // Stored before connect so close can release the socket even if connect throws.
                socket = datagramSocket
                datagramSocket.connect(inetSocketAddress)
            }
            // Any socket failure becomes Chunk; this early return skips the onFailure log.
            if (connectionResult.isFailure) return Result.failure(Chunk())
            val duration = startMark.elapsedNow().inWholeMilliseconds.toInt()
            // The blocking receive runs on the IO dispatcher, so it never holds the caller's thread.
            readJob = CoroutineScope(coroutineContext).launch(Dispatchers.IO) {
                val readResult = runCatching {
                    // A close that ran before the loop started leaves no socket, ending the job
                    // without error.
                    val datagramSocket = socket ?: return@runCatching null
                    val buffer = ByteArray(4096)
                    // One packet and buffer are reused; datagrams larger than 4096 bytes are
                    // truncated.
                    val packet = DatagramPacket(buffer, 4096, ipAddress, port)
                    while (isActive) {
                        datagramSocket.receive(packet)
                        // Only the part of the buffer filled by this datagram
                        val data = buffer.slice(packet.offset until packet.offset + packet.length).toByteArray()
                        settings.logReceived(this@UdpConnection, data.size)
                        val handler = this@UdpConnection.dataHandler
                        if (handler != null) {
                            handler(data)
                        } else {
                            this@UdpConnection.channel.send(data)
                        }
                    }
                }
                // Normal end of the loop, by cancellation or by close, closes nothing and calls no
                // handler.
                val e = readResult.exceptionOrNull()?.takeIf { isActive } ?: return@launch
                settings.logFailure(this@UdpConnection, "Failure reading", e)
                close(e)
                this@UdpConnection.closeHandler?.invoke(false)
            }
            ConnectionInfo(ipAddress.address, addressRecord.dnsServer, addressRecord.dnsMillis, duration)
        }.onFailure {
            settings.logFailure(this@UdpConnection, "Failure opening connection", null)
        }
    }

    override suspend fun send(bytes: ByteArray) {
        val sendError = runCatching {
            // Does nothing when not connected; the target is the address the socket was connected
            // to.
            socket?.let { sock ->
                settings.logSent(this@UdpConnection, bytes.size)
                socket?.send(DatagramPacket(bytes, bytes.size, sock.inetAddress, sock.port))
            }
        }.exceptionOrNull() ?: return
        close(sendError)
        // Send failures report true to the handler, unlike read failures which report false.
        closeHandler?.invoke(true)
    }

    override suspend fun close(e: Throwable?) {
        settings.logClose(this)
        settings.logDisconnect(this)
        channel.close(e)
        readJob?.cancel()
        runCatching { socket?.close() }
        socket = null
    }

    companion object
}
