package app.net;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import errors.ProtocolException;

public final class StepHandler extends BaseHandler {
    public final int kind2;
    public final StreamContext owner;

    public StepHandler(StreamContext ctx, int kind) {
        super(1, ctx);
        this.kind2 = kind;
        this.owner = ctx;
    }

    @Override
    public final void process(Object[] args) throws IOException {
        switch (kind2) {
            case 0: {
                Packet resp = (Packet) args[1];
                resp.flushEmpty(new Object[]{new StepHandler(owner, 1)});
                return;
            }
            case 1: {
                ByteBuffer data = (ByteBuffer) args[0];
                Packet respPacket = (Packet) args[1];
                int idx = AppLogger.constructed;
                ParseResult result = FrameDecoder.decodeFrame(new Object[]{data});
                if (result instanceof SettingsFrame) {
                    SettingsFrame sf = (SettingsFrame) result;
                    owner.callback.run(new Object[]{sf, null});
                    Packet p = (Packet) new Object[]{respPacket}[0];
                    p.flushEmpty(new Object[]{new StepHandler(owner, 1)});
                    if (idx == 0) return;
                }
                if (result instanceof TypedBuffer) {
                    TypedBuffer tb = (TypedBuffer) result;
                    ByteBuffer buf = owner.buffer;
                    ((Buffer) buf).clear();
                    ByteBuffer srcBuf = tb.buffer;
                    int rem = (srcBuf != null) ? srcBuf.remaining() : 0;
                    BufferGrower.grow(new Object[]{buf, rem, 6, 1});
                    if (srcBuf != null) {
                        buf.put(srcBuf);
                    }
                    ((Buffer) buf).flip();
                    StepHandler next = new StepHandler(owner, 2);
                    respPacket.writeAndCall(new Object[]{buf, next});
                    if (idx == 0) return;
                }
                if (result instanceof Counter) {
                    Counter c = (Counter) result;
                    throw new RetryException(c.width, c.height);
                }
                if (result instanceof AbstractTask) {
                    AbstractTask t = (AbstractTask) result;
                    CacheEntry entry = new CacheEntry(null, 0, false, 0, false);
                    throw new RedirectException(entry);
                }
                throw new ProtocolException(StreamContext.strings[0]);
            }
            case 2: {
                Packet resp2 = (Packet) args[1];
                resp2.flushEmpty(new Object[]{new StepHandler(owner, 1)});
                return;
            }
            default: {
                Object readVal = args[1];
                StreamContext ctx = owner;
                ByteBuffer buf2 = ctx.buffer;
                Packet resp3 = (Packet) args[0];
                try {
                    String vals = DeviceInfo.toValues(new Object[]{ctx.value}).toString();
                    byte[] bytes = vals.getBytes(StreamContext.strings[1]);
                    ByteBuffer byteBuf = ByteBuffer.wrap(bytes);
                    ((Buffer) buf2).clear();
                    BufferGrower.fill(new Object[]{buf2, byteBuf, 1});
                    ((Buffer) buf2).flip();
                    StepHandler next2 = new StepHandler(ctx, 0);
                    resp3.writeAndCall(new Object[]{buf2, next2});
                } catch (IOException e) {
                    ctx.callback.handleError(new Object[]{e, null});
                }
                return;
            }
        }
    }

    // Never dispatched for this handler kind.
    @Override
    public final void write(Object[] args) throws IOException {
        throw new AbstractMethodError();
    }
}
