/*
 * Starts sending a buffer on a Packet. It reports failure through the callback if the packet
 * already holds a callback, holds a stored IOException, or the buffer has no bytes left. Otherwise
 * it records the callback, a deadline, the write id and the buffer on the packet, then calls
 * sendFrame.
 */
package app.net;

import app.failure.ErrorResult;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public final class DeliverTask implements Runnable
{
    public final Packet packet;
    public final ByteBuffer buffer;
    public final int timeout;
    public final int writeId;
    public final Callback callback;

    public DeliverTask(Packet packet, ByteBuffer buffer, int timeout, int writeId, Callback callback)
    {
        this.packet = packet;
        this.buffer = buffer;
        this.timeout = timeout;
        this.writeId = writeId;
        this.callback = callback;
    }
    
    @Override
    final public void run()
    {
        // The fields are boxed into an array and read back, so timeout and writeId travel as
        // Integer objects.
        Object[] block = new Object[] {packet, buffer, timeout, writeId, callback};
        
        Packet target = (Packet)block[0];
        ByteBuffer data = (ByteBuffer)block[1];
        int to = (Integer)block[2];
        int wid = ((Integer)block[3]).intValue();
        Callback cb = (Callback)block[4];
        
        // closeCallback is set further down by an earlier run, so while it is still non-null a
        // second delivery on the same packet is rejected.
        if (target.closeCallback != null)
        {
            cb.onError(new Object[] {new ErrorResult(Packet.strings[1]), target});
            // Each rejection returns unless Connection.debugFlag is set; in that case the checks
            // continue and the send still goes ahead.
            if (!Connection.debugFlag)
            {
                return;
            }
        }
        
        IOException error = target.error;
        if (error != null)
        {
            cb.onError(new Object[] {error, target});
            if (!Connection.debugFlag)
            {
                return;
            }
        }
        
        if (data.remaining() <= 0)
        {
            cb.onError(new Object[] {new BufferUnderflowException(), target});
            if (!Connection.debugFlag)
            {
                return;
            }
        }
        
        target.closeCallback = cb;
        // A positive timeout becomes an absolute time: timeout 3000 at time T stores T + 3000 ms.
        // Zero or a negative timeout stores 0.
        target.bytesReceived = to > 0 ? System.currentTimeMillis() + to : 0L;
        target.pendingId = wid;
        target.pendingBuffer = data;
        
        target.sendFrame();
    }
}
