/*
 * Handles incoming frames for a Connection by their type code and finds streams in session.streams
 * by stream id. Type 0 creates a Packet and either gives it to a waiting callback or queues it.
 * Type 2 feeds payload bytes into a stream's buffers, and type 1 fails and removes a stream with a
 * status code. Type 3 adds to a stream's send window and resumes sending, and type 4 either queues
 * a flag frame or clears pingSent, depending on the first payload byte. A static block decodes the
 * message table used for log and error text.
 */
package app.net;

import app.protocol.FrameException;
import app.text.StringDecoder;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.logging.Level;

public final class PacketHandler implements Frame2
{
    public static final String[] strings;

    // Builds the message table from its encoded form.
    static
    {
        // The table is filled from two encoded sources, read one after the other. Inside each
        // source, a char holding a part's length comes just before that part.
        String[] values = new String[4];
        String source = "";
        int end = 67;
        char partLength = ')';
        int position = -1;
        int count = 0;

decoding:
        while (true)
        {
            // Adding 1 skips the length char, so the part begins just after it.
            int start = position + 1;
            String part = source.substring(start, start + partLength);
            int stage = -1;

            while (true)
            {
                char[] chars = part.toCharArray();
                int size = chars.length;
                int index = 0;
                int mixing;
                if (size <= 1)
                {
                    mixing = 1;
                }
                else
                {
                    mixing = 0;
                }

                while (true)
                {
                    if (mixing != 0)
                    {
                        int step = index;

                        while (true)
                        {
                            char current = chars[index];
                            char key;

                            // The key comes from a seven-value cycle indexed by position mod 7.
                            // For example, step 9 gives 9 % 7 = 2, so case 2 and key 50.
                            switch (step % 7)
                            {
                            case 0:
                                key = 49;
                                break;
                            case 1:
                                key = 6;
                                break;
                            case 2:
                                key = 50;
                                break;
                            case 3:
                                key = 32;
                                break;
                            case 4:
                                key = 114;
                                break;
                            case 5:
                                key = 90;
                                break;
                            default:
                                key = 13;
                            }

                            chars[index] = (char)(key ^ current);
                            step++;
                            if (size != 0)
                            {
                                break;
                            }

                            index = size;
                        }

                        index = step;
                        mixing = 0;
                        continue;
                    }

                    if (size <= index)
                    {
                        String decoded = StringDecoder.decode(chars);
                        int next;
                        int offset;

                        // A stage of -1 means the first source is still being read. When position
                        // reaches its end, 67, decoding switches to the second source, with end 56
                        // and a first part length of 22.
                        if (stage != 0)
                        {
                            next = count + 1;
                            values[count] = decoded;
                            position = start + partLength;
                            if (position < end)
                            {
                                partLength = source.charAt(position);
                                count = next;
                                continue decoding;
                            }

                            source = "";
                            end = 56;
                            partLength = '\u0016';
                            offset = -1;
                        }
                        else
                        {
                            next = count + 1;
                            values[count] = decoded;
                            offset = start + partLength;
                            // When the offset reaches the second source's end, every part has been
                            // decoded and the loop exits.
                            if (offset >= end)
                            {
                                break decoding;
                            }

                            partLength = source.charAt(offset);
                        }

                        count = next;
                        start = offset + 1;
                        part = source.substring(start, start + partLength);
                        stage = 0;
                        break;
                    }

                    mixing = 1;
                }
            }
        }

        strings = values;
    }

    public PacketHandler(Connection session)
    {
        this.session = session;
    }

    /**
     * args holds the frame type, length and stream id as boxed Integers, followed by the payload
     * ByteBuffer.
     */
    public final void dispatch(Object[] args) throws FrameException
    {
        Progress config = session.config;

        int type = (Integer)args[0];
        Integer length = (Integer)args[1];
        // Calling getClass makes a null length fail here with a NullPointerException.
        length.getClass();
        Integer streamId = (Integer)args[2];
        int id = streamId;
        ByteBuffer payload = (ByteBuffer)args[3];

        // The type is logged cast to short, next to the stream id and length.
        Connection.logger.log(Level.FINE, strings[0], new Object[] {(short)type, streamId, length});

        // With the debug flag set, each frame type falls through to the next handler.
        switch (type)
        {
        case 0:
            Packet packet = new Packet(id, this.session, config.mark);
            this.session.streams.put(streamId, packet);
            Connection connection = this.session;
            String[] messages = Connection.messages;
            // A waiting callback receives only the first new stream and is then cleared, so later
            // streams go to the pending list.
            if (connection.callback != null)
            {
                Connection.logger.log(Level.INFO, messages[3], packet);

                connection.callback.onResult(new Object[] {packet, null});
                connection.callback = null;

                if (Connection.debugFlag)
                {
                    config.getClass();
                    Connection.logger.log(Level.INFO, messages[0], packet);

                    connection.pending.add(packet);
                }
            }
            else
            {
                config.getClass();
                Connection.logger.log(Level.INFO, messages[0], packet);

                connection.pending.add(packet);
            }

            if (!Connection.debugFlag)
            {
                break;
            }

        case 2:
            packet = (Packet)this.session.streams.get(streamId);

            if (packet == null)
            {
                break;
            }

            // The window shrinks by the payload's remaining bytes. With windowSize 1000 and 100
            // remaining, it becomes 900 before sendWindowUpdate runs.
            int delta = 0 - payload.remaining();
            packet.windowSize += delta;

            packet.sendWindowUpdate();
            delivery:
            {
                // With no read callback, the data is only buffered through writeToBuffer.
                if (packet.readCallback == null)
                {
                    packet.writeToBuffer(new Object[] {payload});
                }
                else
                {
                    if (packet.readBuffer == null)
                    {
                        // Bytes buffered earlier are added before the new payload, so order is
                        // kept. flip makes them readable for delivery, and compact keeps whatever
                        // was not consumed for the next frame.
                        if (packet.writeBuffer != null)
                        {
                            packet.writeToBuffer(new Object[] {payload});
                            ((Buffer)packet.writeBuffer).flip();
                            packet.deliverBuffer(new Object[] {packet.writeBuffer});
                            packet.writeBuffer.compact();
                            if (!Connection.debugFlag)
                            {
                                break delivery;
                            }
                        }

                        packet.deliverBuffer(new Object[] {payload});
                        if (!Connection.debugFlag)
                        {
                            break delivery;
                        }
                    }

                    // With a readBuffer, the earlier buffered bytes are moved in first, then as
                    // much of the payload as fits. Any leftover payload is buffered, and the
                    // readBuffer is flipped, delivered and compacted.
                    if (packet.writeBuffer != null && packet.writeBuffer.position() > 0)
                    {
                        ((Buffer)packet.writeBuffer).flip();
                        BufferGrower.transfer(new Object[] {packet.readBuffer, packet.writeBuffer});
                        packet.writeBuffer.compact();
                    }

                    if (packet.readBuffer.remaining() > 0)
                    {
                        BufferGrower.transfer(new Object[] {packet.readBuffer, payload});
                    }

                    if (payload.remaining() > 0)
                    {
                        packet.writeToBuffer(new Object[] {payload});
                    }

                    ((Buffer)packet.readBuffer).flip();
                    packet.deliverBuffer(new Object[] {packet.readBuffer});
                    packet.readBuffer.compact();
                }
            }

            if (!Connection.debugFlag)
            {
                break;
            }

        case 1:
            // The payload starts with a 16-bit status. It is read as a signed short, so 0xFFFF
            // becomes -1 after widening to int.
            short code = payload.getShort();
            int status = code;

            packet = (Packet)this.session.streams.get(streamId);

            if (packet != null)
            {
                packet.fail(new Object[] {new StatusException(status)});

                // The stream is removed by the packet's own streamId once it has been failed.
                this.session.streams.remove(packet.streamId);
            }

            if (!Connection.debugFlag)
            {
                break;
            }

        case 3:
            packet = (Packet)this.session.streams.get(streamId);
            if (packet == null)
            {
                // An unknown stream returns rather than breaks, so even with the debug flag set,
                // case 4 is not reached.
                return;
            }

            // A 4-byte increment is added to pendingWindow. For example, 0 plus 65535 gives 65535,
            // and sendFrame can then send data that was waiting.
            int increment = payload.getInt();
            packet.pendingWindow += increment;
            packet.sendFrame();

            if (!Connection.debugFlag)
            {
                break;
            }

        case 4:
            if (payload == null)
            {
                // A null payload is rejected, because the first byte decides how the frame is
                // handled.
                throw new FrameException(strings[3]);
            }

            byte ack = payload.get();
            // A first byte of 0 queues a flag frame for this stream with TRUE; any other value is
            // logged and clears pingSent.
            if (ack == 0)
            {
                Connection.logger.log(Level.FINE, strings[2], streamId);

                this.session.queueFlagFrame(new Object[] {streamId, Boolean.TRUE});
                if (!Connection.debugFlag)
                {
                    break;
                }
            }

            Connection.logger.log(Level.FINE, strings[1], streamId);

            this.session.pingSent = false;
            break;

        default:
        }
    }

    /**
     * The shared Connection that owns streams, pending, callback and pingSent, all of which
     * dispatch reads and changes.
     */
    public final Connection session;
}
