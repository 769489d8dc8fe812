/*
 * Kind-0 handler for a NetConnection. Its write method decodes a frame from the incoming buffer
 * and requires type code 2. It then queues that frame's payload on the connection's write buffer
 * and adds write interest on the selection key. A static initializer decodes two messages, used
 * for the log line and the protocol error.
 */
package app.net;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.util.logging.Level;
import java.util.logging.Logger;

import errors.ProtocolException;
import util.TextUtil;

public final class WriteHandler extends BaseHandler {
    public final NetConnection connection;
    public static final String[] messages;
    // Decodes the packed message table.
    static {
        // Decodes length-prefixed strings starting with length 48 and stops once the offset
        // reaches 93. Each character is transformed with a key chosen by its index mod 7, just as
        // in the other tables.
        String src = "";
        String[] parts = new String[2];
        char len = '0';
        int offset = -1;
        int partIdx = 0;
        outer:
        while (true) {
            int start = offset + 1;
            char[] chars = src.substring(start, start + len).toCharArray();
            int count = chars.length;
            int k = 0;
            boolean decode = count <= 1;
            while (true) {
                if (decode) {
                    int i = k;
                    while (true) {
                        int key;
                        switch (i % 7) {
                            case 0: key = 43; break;
                            case 1: key = 40; break;
                            case 2: key = 85; break;
                            case 3: key = 112; break;
                            case 4: key = 80; break;
                            case 5: key = 118; break;
                            default: key = 18; break;
                        }
                        chars[k] = (char) (chars[k] ^ key);
                        i++;
                        if (count != 0) break;
                        k = count;
                    }
                    k = i;
                    decode = false;
                    continue;
                }
                if (count <= k) {
                    parts[partIdx++] = TextUtil.fromChars(chars);
                    offset = start + len;
                    if (offset < 93) {
                        len = src.charAt(offset);
                        break;
                    }
                    break outer;
                }
                decode = true;
            }
        }
        messages = parts;
    }

    public WriteHandler(NetConnection conn) {
        super(0, conn);
        this.connection = conn;
    }

    @Override
    public final void write(Object[] args) throws IOException {
        ByteBuffer buffer = (ByteBuffer) args[0];
        Packet packet = (Packet) args[1];
        NetConnection conn = connection;
        // On a closed connection the buffer is dropped without being decoded.
        if (conn.closed) return;
        ParseResult result = FrameDecoder.decodeFrame(new Object[]{buffer});
        // Type code 2 is the only accepted frame, and the BufferPayload cast below relies on that.
        if (result.typeCode() != 2) {
            throw new ProtocolException(messages[1]);
        }
        BufferPayload payload = (BufferPayload) result;
        ByteBuffer reqData = payload.buffer;
        Logger logger = AppLogger.log;
        Level level = Level.FINE;
        // The log arguments are the connection name, the packet's stream id and the payload size
        // (its limit), logged at FINE.
        Object[] logArgs = new Object[]{conn.name, packet.streamId, reqData.limit()};
        NetConnection.logWithLevelWrapper(new Object[]{conn, logger, level, messages[0], logArgs});
        // ByteBuffer.put copies the payload's remaining bytes and throws BufferOverflowException
        // if writeBuffer lacks room.
        conn.writeBuffer.put(reqData);
        // Queuing a write refreshes lastRead with the current time in milliseconds.
        conn.lastRead = System.currentTimeMillis();
        // OR-ing in OP_WRITE keeps the existing interest bits, such as OP_READ, while making the
        // selector also report when the channel can be written.
        conn.selectionKey.interestOps(conn.selectionKey.interestOps() | SelectionKey.OP_WRITE);
    }

    // Never dispatched for this handler kind.
    @Override
    public final void process(Object[] args) throws IOException {
        throw new AbstractMethodError();
    }
}
