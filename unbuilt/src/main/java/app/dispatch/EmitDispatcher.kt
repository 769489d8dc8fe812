/*
 * Turns values collected from flows into calls on an owner object, and the kind fixed at
 * construction picks one handler for the collector's whole life. Several kinds only filter or cast
 * a value and pass it on to another EmitDispatcher held as owner, so dispatchers chain. In such a
 * chain, a filtering kind forwards matching values to a converting kind, which builds an event and
 * emits it to a session or packet collector. The owner must be of the type that the chosen handler
 * casts to, or the first emit throws.
 */
package app.dispatch

import app.net2.AckPacket
import app.net2.BaseMessage
import app.net2.ConnectRequest
import app.net2.DataPacket
import app.net2.EofMessage
import app.net2.HandshakeInfo
import app.net2.HandshakeMessage2
import app.net2.HeaderMap
import app.net2.PacketEventCollector
import app.net2.ServiceTimestamp
import app.net2.SessionEventCollector
import app.net2.SessionManager
import app.net2.SessionMessage
import app.net2.TimedPacket
import N.Q_2
import N.d0_2
import app.state.StateChange
import app.state.StateHolder
import D.a_2
import q5.u_2
import s5.c_2
import kotlinx.coroutines.flow.FlowCollector

// One collector type for many flows; `kind` selects what a collected value is turned into.
class EmitDispatcher(val kind: Int, val owner: Any) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?): Unit {
        // Kinds 0 to 20 map to fixed handlers. Any other value, negative ones included, falls
        // through to emitAccept.
        when (kind) {
            0 -> emitConnect(value)
            1 -> emitOpen(value)
            2 -> emitState(value)
            3 -> emitAckValue(value)
            4 -> emitAckIfInstance(value)
            5 -> emitAckPacket(value)
            6 -> emitHandshakeValue(value)
            7 -> emitBaseIfInstance(value)
            8 -> emitBaseMessage(value)
            9 -> emitEofValue(value)
            10 -> emitEofIfInstance(value)
            11 -> emitEof(value)
            12 -> emitDataValue(value)
            13 -> emitDataIfInstance(value)
            14 -> emitDataPacket(value)
            15 -> emitHeaderIfInstance(value)
            16 -> emitHeaderValue(value)
            17 -> emitSessionValue(value)
            18 -> emitSessionIfInstance(value)
            19 -> emitSessionMessage(value)
            20 -> emitLoading(value)
            else -> emitAccept(value)
        }
    }

    private suspend fun emitConnect(value: Any?) {
        val event = value as ConnectEvent
        val connectionOwner = owner as ConnectionOwner2
        // lastEvent is stored before connect is called, so it is already current during that call.
        // The address passed to connect comes from the same event.
        connectionOwner.lastEvent = event
        ConnectionOwner2.connect(connectionOwner, event.endpoint.address, ConnectKind.GENERAL)
    }

    private suspend fun emitOpen(value: Any?) {
        val holder = owner as Q_2
        // The holder's current value is read once and tested against d0_2. Q_2.g is called with
        // true only when that value is not a d0_2, and the collected value itself is ignored.
        val current = holder.h.a()
        // Reload only while the cached state is not final yet.
        if (current !is d0_2) {
            Q_2.g(holder, true)
        }
    }

    private suspend fun emitState(value: Any?) {
        val change = value as StateChange
        val holder = owner as StateHolder
        // The listener runs before state is overwritten, so during onChange the holder still has
        // its previous state while the change carries newState.
        StateHolder.listener.onChange(holder, change)
        holder.state = change.newState
    }

    private suspend fun emitAckValue(value: Any?) {
        val ack = value as AckPacket
        val collector = owner as SessionEventCollector
        // Only sessionId and ackBytes are copied into the ServiceTimestamp, and any other fields
        // of the packet are dropped.
        collector.emit(ServiceTimestamp(ack.sessionId, ack.ackBytes))
    }

    /**
     * This kind only filters, and values of other types, null included, are dropped silently. With
     * an owner of kind 3, an AckPacket passes through and becomes a ServiceTimestamp, and anything
     * else produces nothing.
     */
    private suspend fun emitAckIfInstance(value: Any?) {
        val dispatcher = owner as EmitDispatcher
        if (value is AckPacket) {
            dispatcher.emit(value)
        }
    }

    private suspend fun emitAckPacket(value: Any?) {
        val dispatcher = owner as EmitDispatcher
        // Unlike kind 4, a null or a value that is not an AckPacket throws here instead of being
        // skipped.
        dispatcher.emit(value as AckPacket)
    }

    private suspend fun emitHandshakeValue(value: Any?) {
        val base = value as BaseMessage
        // Features are read only from a HandshakeMessage2, so any other BaseMessage yields an info
        // whose features are null.
        val info = HandshakeInfo(
            base.getSessionId(),
            base.getInstanceId(),
            base.getPort(),
            if (base is HandshakeMessage2) base.features else null
        )
        val collector = owner as SessionEventCollector
        collector.emit(info)
    }

    private suspend fun emitBaseIfInstance(value: Any?) {
        val dispatcher = owner as EmitDispatcher
        if (value is BaseMessage) {
            dispatcher.emit(value)
        }
    }

    private suspend fun emitBaseMessage(value: Any?) {
        val dispatcher = owner as EmitDispatcher
        dispatcher.emit(value as BaseMessage)
    }

    private suspend fun emitEofValue(value: Any?) {
        val eof = value as EofMessage
        val collector = owner as SessionEventCollector
        // Nothing is emitted here. The EOF's instanceId and the collector's sessions are handed to
        // SessionManager.onEof.
        SessionManager.onEof(eof.instanceId, collector.sessions)
    }

    private suspend fun emitEofIfInstance(value: Any?) {
        val dispatcher = owner as EmitDispatcher
        if (value is EofMessage) {
            dispatcher.emit(value)
        }
    }

    private suspend fun emitEof(value: Any?) {
        val dispatcher = owner as EmitDispatcher
        dispatcher.emit(value as EofMessage)
    }

    private suspend fun emitDataValue(value: Any?) {
        val packet = value as DataPacket
        val collector = owner as SessionEventCollector
        // The channel id, timestamp and packet are copied into a TimedPacket in that order.
        collector.emit(TimedPacket(packet.channelId, packet.timestamp, packet.packet))
    }

    private suspend fun emitDataIfInstance(value: Any?) {
        val dispatcher = owner as EmitDispatcher
        if (value is DataPacket) {
            dispatcher.emit(value)
        }
    }

    private suspend fun emitDataPacket(value: Any?) {
        val dispatcher = owner as EmitDispatcher
        dispatcher.emit(value as DataPacket)
    }

    private suspend fun emitHeaderValue(value: Any?) {
        val headers = value as HeaderMap
        val collector = owner as PacketEventCollector
        // The HeaderMap is emitted unchanged, and it goes to a PacketEventCollector rather than a
        // SessionEventCollector.
        collector.emit(headers)
    }

    /**
     * For headers, kind 15 is the filter and kind 16 the converter, the reverse of the other
     * pairs, and no kind casts and forwards a HeaderMap.
     */
    private suspend fun emitHeaderIfInstance(value: Any?) {
        val dispatcher = owner as EmitDispatcher
        if (value is HeaderMap) {
            dispatcher.emit(value)
        }
    }

    private suspend fun emitSessionValue(value: Any?) {
        val message = value as SessionMessage
        val collector = owner as SessionEventCollector
        // The ConnectRequest receives instanceId, flags and sessionId, in that order.
        collector.emit(ConnectRequest(message.instanceId, message.flags, message.sessionId))
    }

    private suspend fun emitSessionIfInstance(value: Any?) {
        val dispatcher = owner as EmitDispatcher
        if (value is SessionMessage) {
            dispatcher.emit(value)
        }
    }

    private suspend fun emitSessionMessage(value: Any?) {
        val dispatcher = owner as EmitDispatcher
        dispatcher.emit(value as SessionMessage)
    }

    private suspend fun emitLoading(value: Any?) {
        val worker = owner as u_2
        // null is replaced by a surrogate before it is sent on.
        val resource = value ?: c_2.b
        // Non-null values reach worker.d.k unchanged.
        worker.d.k(resource)
    }

    private suspend fun emitAccept(value: Any?) {
        val target = owner as a_2
        // This runs for any kind outside 0 to 20, and the value is passed on as it is, null
        // included.
        target.accept(value)
    }
}
