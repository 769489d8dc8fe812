package app.net;

import java.io.EOFException;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLSession;

import codec.StringDecoder;
import errors.ConnectionException;

public final class Http2Connection implements Listener, ConnectionListener {

    public static boolean debugFlag;

    public static final String[] messages;

    // Builds the message table from two encoded blocks of length-prefixed chunks.
    static {
        String[] decoded = new String[21];
        String encoded = "";
        int encodedLength = 486;
        char chunkLength = '\u000f';
        int offset = -1;
        int count = 0;
        boolean secondBlock = false;
        while (true) {
            int start = offset + 1;
            char[] chars = encoded.substring(start, start + chunkLength).toCharArray();
            int pos = 0;
            do {
                int key;
                switch (pos % 7) {
                    case 0: key = 26; break;
                    case 1: key = 54; break;
                    case 2: key = 44; break;
                    case 3: key = 61; break;
                    case 4: key = 17; break;
                    case 5: key = 61; break;
                    default: key = 104; break;
                }
                chars[pos] = (char) (chars[pos] ^ key);
                pos++;
            } while (pos < chars.length);
            decoded[count++] = StringDecoder.fromChars(chars);
            offset = start + chunkLength;
            if (offset < encodedLength) {
                chunkLength = encoded.charAt(offset);
                continue;
            }
            if (secondBlock) {
                break;
            }
            secondBlock = true;
            encoded = "";
            encodedLength = 37;
            chunkLength = '\f';
            offset = -1;
        }
        messages = decoded;
    }

    public static final Logger logger = Logger.getLogger(messages[7]);

    public int sequence;

    public Callback callback;
    public long callbackDeadline;

    public boolean closed;
    public boolean pingSent;

    public final Progress config;
    public final SelectorLoop selector;
    public final SocketChannel channel;
    public final SSLEngine sslEngine;

    public final SelectionKey selectionKey;

    public int nextStreamId;
    public final HashMap streams;
    public final LinkedList pending;
    public final PriorityQueue outgoingQueue;

    public IOException failure;

    public final FrameReader frameReader;
    public final PacketHandler frameHandler;

    public long lastActivity;

    public ByteBuffer netInBuffer;
    public ByteBuffer netOutBuffer;

    public final ByteBuffer plainOutBuffer;
    public ByteBuffer appInBuffer;

    public Http2Connection(Progress progress, SelectorLoop selectorLoop, SocketChannel socketChannel, SSLEngine sslEngine) throws IOException {
        boolean debug = debugFlag;
        this.sequence = 0;
        this.pingSent = false;

        this.config = progress;
        this.selector = selectorLoop;
        this.channel = socketChannel;
        this.sslEngine = sslEngine;

        if (this.sslEngine == null) {
            this.netInBuffer = ByteBuffer.allocate(progress.limit + 9);
            this.plainOutBuffer = ByteBuffer.allocate(progress.limit + 9);
        } else {
            if (!(this.sslEngine.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.FINISHED || this.sslEngine.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING)) {
                throw new IOException(messages[16]);
            }
            SSLSession session = this.sslEngine.getSession();
            this.appInBuffer = ByteBuffer.allocate(session.getApplicationBufferSize());
            this.plainOutBuffer = ByteBuffer.allocate(progress.limit + 9);
            this.netInBuffer = ByteBuffer.allocate(session.getPacketBufferSize());
            this.netOutBuffer = ByteBuffer.allocate(session.getPacketBufferSize());
            if (debug) {
                this.netInBuffer = ByteBuffer.allocate(progress.limit + 9);
            }
        }
        this.selectionKey = this.selector.register(new Object[]{socketChannel, SelectionKey.OP_READ, this, null});
        this.nextStreamId = 1;
        this.streams = new HashMap();
        this.pending = new LinkedList();
        this.outgoingQueue = new PriorityQueue();
        FrameReader reader = new FrameReader();
        reader.buffer = ByteBuffer.allocate(progress.limit + 9);
        this.frameReader = reader;
        this.frameHandler = new PacketHandler(this);
        this.lastActivity = System.currentTimeMillis();
    }

    @Override
    public final void handleKey(Object[] args) {
        SelectionKey selectionKey = (SelectionKey) args[0];
        boolean debug = debugFlag;
        if (this.closed) {
            return;
        }
        try {
            if (!selectionKey.isValid()) {
                throw new EOFException(messages[20]);
            }
            if (selectionKey.isReadable()) {
                readSocket();
                if (!debug) {
                    return;
                }
            }
            if (selectionKey.isWritable()) {
                flushOutgoing();
            }
        } catch (IOException error) {
            error.printStackTrace();
            fail(new Object[]{error});
        }
    }

    public final void flushOutgoing() throws IOException {
        boolean debug = debugFlag;
        while (true) {
            System.currentTimeMillis();
            // frame layout: kind (1 byte), payload length (4), stream number (4), payload
            while (this.plainOutBuffer.remaining() >= 9) {
                Track track = (Track) this.outgoingQueue.poll();
                if (track == null) {
                    break;
                }
                short kind = track.kind;
                int number = track.number;
                ByteBuffer payload = track.buffer;
                int length;
                if (payload != null) {
                    int remaining = payload.remaining();
                    length = remaining > this.config.limit ? this.config.limit : remaining;
                } else {
                    length = 0;
                }
                if (this.plainOutBuffer.remaining() < 9 + length) {
                    this.outgoingQueue.add(track);
                    if (!debug) {
                        break;
                    }
                }
                this.plainOutBuffer.put((byte) kind);
                this.plainOutBuffer.putInt(length);
                this.plainOutBuffer.putInt(number);
                if (payload != null) {
                    int limit = payload.limit();
                    ((Buffer) payload).limit(payload.position() + length);
                    this.plainOutBuffer.put(payload);
                    ((Buffer) payload).limit(limit);
                }
                logger.log(Level.FINE, messages[9], new Object[]{kind, number, length, track.priority});
                // a fully written data frame completes the stream's pending write
                if (kind == 2 && !payload.hasRemaining() && this.streams.get(number) != null) {
                    StreamWriter streamWriter = (StreamWriter) this.streams.get(number);
                    Callback closeCallback = streamWriter.closeCallback;
                    if (closeCallback != null) {
                        ByteBuffer pendingBuffer = (ByteBuffer) streamWriter.pendingBuffer;
                        streamWriter.closeCallback = null;
                        closeCallback.onSuccess(new Object[]{pendingBuffer, streamWriter});
                    }
                }
                if (debug) {
                    break;
                }
            }
            ByteBuffer byteBuffer = this.plainOutBuffer;
            SSLEngine engine = this.sslEngine;
            if (engine != null) {
                ((Buffer) byteBuffer).flip();
                while (byteBuffer.hasRemaining()) {
                    SSLEngineResult result = engine.wrap(byteBuffer, this.netOutBuffer);
                    switch (SslStatusMap.statusCodes[result.getStatus().ordinal()]) {
                        case 1:
                            if (!debug) {
                                break;
                            }
                            // fall through
                        case 2: {
                            ByteBuffer grown = BufferUtil.grow(new Object[]{engine, this.netOutBuffer});
                            ((Buffer) this.netOutBuffer).flip();
                            grown.put(this.netOutBuffer);
                            this.netOutBuffer = grown;
                            if (!debug) {
                                break;
                            }
                            throw new IllegalStateException(messages[12]);
                        }
                        case 3:
                            throw new IllegalStateException(messages[12]);
                        case 4:
                            throw new EOFException(messages[5]);
                        default:
                            throw new IllegalStateException(messages[6]);
                    }
                    if (debug) {
                        break;
                    }
                }
                ((Buffer) byteBuffer).clear();
                if (!debug) {
                    byteBuffer = this.netOutBuffer;
                }
            }
            ((Buffer) byteBuffer).flip();
            int remaining = byteBuffer.remaining();
            int ops;
            if (remaining != 0) {
                int written = this.channel.write(byteBuffer);
                if (written > 0) {
                    if (written == remaining) {
                        ((Buffer) byteBuffer).clear();
                        if (this.outgoingQueue.size() != 0) {
                            continue;
                        }
                        ops = this.selectionKey.interestOps() & ~SelectionKey.OP_WRITE;
                    } else {
                        byteBuffer.compact();
                        ops = this.selectionKey.interestOps() | SelectionKey.OP_WRITE;
                    }
                } else {
                    ((Buffer) byteBuffer).position(byteBuffer.limit());
                    ((Buffer) byteBuffer).limit(byteBuffer.capacity());
                    ops = this.selectionKey.interestOps() | SelectionKey.OP_WRITE;
                }
            } else {
                ((Buffer) byteBuffer).clear();
                ops = this.selectionKey.interestOps() & ~SelectionKey.OP_WRITE;
            }
            this.selectionKey.interestOps(ops);
            return;
        }
    }

    public final void queueFlagFrame(Object[] args) {
        int number = ((Integer) args[0]).intValue();
        boolean ack = ((Boolean) args[1]).booleanValue();
        enqueue(new Object[]{new Track((byte) 4, number, new byte[]{(byte) (ack ? 1 : 0)})});
    }

    public final synchronized void startStream(Object[] args) {
        int number = ((Integer) args[0]).intValue();
        Callback callback = (Callback) args[1];
        try {
            this.selector.enqueue(new Object[]{new PollTask(this, callback, number)});
        } catch (ClosedChannelException error) {
            callback.onFailure(new Object[]{error, null});
        }
    }

    public final void fail(Object[] args) {
        IOException error = (IOException) args[0];
        if (this.closed) {
            return;
        }
        logger.log(Level.INFO, messages[15], this);
        this.closed = true;
        this.failure = error;
        if (this.callback != null) {
            this.callback.onFailure(new Object[]{error, null});
            this.callback = null;
        }
        boolean debug = debugFlag;
        Iterator it = this.streams.entrySet().iterator();
        while (it.hasNext()) {
            ((StreamWriter) ((Map.Entry) it.next()).getValue()).fail(new Object[]{error});
            if (debug) {
                break;
            }
        }
        this.streams.clear();
        try {
            this.channel.close();
        } catch (IOException ignored) {
        }
    }

    public final void enqueue(Object[] args) {
        Track track = (Track) args[0];
        track.order = this.sequence++;
        this.outgoingQueue.add(track);
        try {
            flushOutgoing();
        } catch (IOException error) {
            fail(new Object[]{error});
        }
    }

    @Override
    public final void onComplete() {
        if (this.closed) {
            return;
        }
        long now = System.currentTimeMillis();
        boolean debug = debugFlag;
        if (this.config.ready) {
            boolean checkIdle = this.pingSent;
            if (!this.pingSent && now > this.lastActivity + this.config.offset) {
                this.pingSent = true;
                this.lastActivity = now;
                logger.log(Level.FINE, messages[13]);
                queueFlagFrame(new Object[]{0, Boolean.FALSE});
                checkIdle = debug;
            }
            if (checkIdle) {
                long last = this.lastActivity;
                if (last > 0L && now > this.config.length + last) {
                    logger.log(Level.FINE, messages[2], new Object[]{Long.valueOf(last), Integer.valueOf(this.config.length)});
                    fail(new Object[]{new ConnectionException(messages[1])});
                }
            }
        }
        Callback callback = this.callback;
        if (callback != null && this.callbackDeadline != 0L && now > this.callbackDeadline) {
            TimeoutException timeoutException = new TimeoutException(messages[11]);
            callback.onFailure(new Object[]{timeoutException, null});
            this.callback = null;
        }
        Iterator it = this.streams.entrySet().iterator();
        while (it.hasNext()) {
            StreamWriter streamWriter = (StreamWriter) ((Map.Entry) it.next()).getValue();
            String[] strings = StreamWriter.strings;
            if (streamWriter.readCallback != null) {
                long deadline = streamWriter.bytesSent;
                if (deadline != 0L && now > deadline) {
                    Throwable timeout = new TimeoutException(strings[3]);
                    Callback readCallback = streamWriter.readCallback;
                    streamWriter.readCallback = null;
                    readCallback.onFailure(new Object[]{timeout, streamWriter});
                }
            }
            if (streamWriter.closeCallback != null) {
                long deadline = streamWriter.bytesReceived;
                if (deadline != 0L && now > deadline) {
                    Http2Connection connection = streamWriter.connection;
                    int streamId = streamWriter.streamId;
                    // drop the stream's queued data frame
                    Iterator queued = connection.outgoingQueue.iterator();
                    while (queued.hasNext()) {
                        Track track = (Track) queued.next();
                        if (track.number == streamId && track.kind == 2) {
                            queued.remove();
                            break;
                        }
                        if (debug) {
                            break;
                        }
                    }
                    Throwable timeout = new TimeoutException(strings[5]);
                    Callback closeCallback = streamWriter.closeCallback;
                    streamWriter.closeCallback = null;
                    closeCallback.onFailure(new Object[]{timeout, streamWriter});
                }
            }
            if (debug) {
                return;
            }
        }
    }

    @Override
    public final String toString() {
        return messages[14] + this.channel.socket().getRemoteSocketAddress() + messages[18] + this.failure + "";
    }

    public final void readSocket() throws IOException {
        boolean debug = debugFlag;
        SocketChannel socketChannel = this.channel;
        SSLEngine engine = this.sslEngine;
        ByteBuffer received = null;
        if (engine != null) {
            ((Buffer) this.appInBuffer).clear();
            int read = socketChannel.read(this.netInBuffer);
            if (read == -1) {
                throw new EOFException(messages[19]);
            }
            if (read != 0) {
                ((Buffer) this.netInBuffer).flip();
                boolean compacted = false;
                while (this.netInBuffer.hasRemaining() && (this.appInBuffer.hasRemaining() || debug)) {
                    SSLEngineResult result = engine.unwrap(this.netInBuffer, this.appInBuffer);
                    boolean underflow = false;
                    switch (SslStatusMap.statusCodes[result.getStatus().ordinal()]) {
                        case 1:
                            if (!debug) {
                                break;
                            }
                            // fall through
                        case 2: {
                            ByteBuffer grown = BufferUtil.grow(new Object[]{engine, this.appInBuffer});
                            ((Buffer) this.appInBuffer).flip();
                            grown.put(this.appInBuffer);
                            this.appInBuffer = grown;
                            underflow = debug;
                            break;
                        }
                        case 3:
                            underflow = true;
                            break;
                        case 4:
                            throw new EOFException(messages[8]);
                        default:
                            throw new IllegalStateException(messages[10]);
                    }
                    if (underflow) {
                        this.netInBuffer.compact();
                        if (this.netInBuffer.remaining() < engine.getSession().getPacketBufferSize()) {
                            this.netInBuffer = BufferUtil.growNet(new Object[]{engine, this.netInBuffer});
                        }
                        compacted = true;
                        break;
                    }
                    if (debug) {
                        break;
                    }
                }
                if (!compacted) {
                    this.netInBuffer.compact();
                }
                received = this.appInBuffer;
            }
        }
        if (engine == null || debug) {
            ((Buffer) this.netInBuffer).clear();
            int read = socketChannel.read(this.netInBuffer);
            if (read == -1) {
                throw new EOFException(messages[17]);
            }
            if (read == 0) {
                received = null;
            } else {
                received = this.netInBuffer;
            }
        }
        if (received == null) {
            return;
        }
        this.lastActivity = System.currentTimeMillis();
        ((Buffer) received).flip();
        FrameReader reader = this.frameReader;
        while (received.hasRemaining()) {
            BufferUtil.append(new Object[]{reader.buffer, received});
            while (true) {
                ByteBuffer frameBuffer = reader.buffer;
                if (!reader.headerRead && frameBuffer.position() < 9) {
                    break;
                }
                if (!reader.headerRead) {
                    ((Buffer) frameBuffer).flip();
                    reader.kind = (short) frameBuffer.get();
                    reader.length = frameBuffer.getInt();
                    reader.number = frameBuffer.getInt();
                    if (reader.length > frameBuffer.capacity()) {
                        String[] strings = FrameReader.strings;
                        throw new ConnectionException(strings[0] + reader.length + strings[1] + frameBuffer.capacity());
                    }
                    reader.headerRead = true;
                    frameBuffer.compact();
                }
                int length = reader.length;
                if (frameBuffer.position() < length) {
                    break;
                }
                if (length > 0) {
                    ((Buffer) frameBuffer).flip();
                    int limit = frameBuffer.limit();
                    ((Buffer) frameBuffer).limit(reader.length);
                    this.frameHandler.dispatch(new Object[]{Integer.valueOf(reader.kind), Integer.valueOf(reader.length), Integer.valueOf(reader.number), frameBuffer});
                    ((Buffer) frameBuffer).limit(limit);
                    ((Buffer) frameBuffer).position(reader.length);
                    frameBuffer.compact();
                }
                if (length <= 0 || debug) {
                    this.frameHandler.dispatch(new Object[]{Integer.valueOf(reader.kind), Integer.valueOf(reader.length), Integer.valueOf(reader.number), null});
                }
                reader.headerRead = false;
            }
        }
        ((Buffer) received).clear();
    }
}
