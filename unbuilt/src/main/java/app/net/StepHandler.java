/*
 * Drives a StreamContext through numbered steps as a kind-1 handler. Every step hands a Packet a
 * new StepHandler as the continuation for the next step. The default step encodes the context's
 * value and writes it, continuing at step 0. Step 0 flushes into step 1, step 1 decodes a frame
 * and acts on its type, and step 2 flushes back into step 1, so reading repeats until step 1
 * throws.
 */
package app.net;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import errors.ProtocolException;

public final class StepHandler extends BaseHandler {
    public final int step;
    public final StreamContext owner;

    public StepHandler(StreamContext ctx, int step) {
        super(1, ctx);
        this.step = step;
        this.owner = ctx;
    }

    @Override
    public final void process(Object[] args) throws IOException {
        switch (step) {
            case 0: {
                Packet packet = (Packet) args[1];
                packet.flushEmpty(new Object[]{new StepHandler(owner, 1)});
                return;
            }
            case 1: {
                ByteBuffer data = (ByteBuffer) args[0];
                Packet packet = (Packet) args[1];
                int flag = AppLogger.constructed;
                ParseResult result = FrameDecoder.decodeFrame(new Object[]{data});
                // A SettingsFrame goes to the context's callback, and the handler rearms for step
                // 1. When AppLogger.constructed is nonzero, control continues into the later type
                // checks.
                if (result instanceof SettingsFrame) {
                    SettingsFrame settings = (SettingsFrame) result;
                    owner.callback.run(new Object[]{settings, null});
                    packet.flushEmpty(new Object[]{new StepHandler(owner, 1)});
                    if (flag == 0) return;
                }
                if (result instanceof TypedBuffer) {
                    TypedBuffer tb = (TypedBuffer) result;
                    ByteBuffer buf = owner.buffer;
                    ((Buffer) buf).clear();
                    ByteBuffer srcBuf = tb.buffer;
                    int remaining = (srcBuf != null) ? srcBuf.remaining() : 0;
                    BufferGrower.grow(new Object[]{buf, remaining, 6, 1});
                    if (srcBuf != null) {
                        buf.put(srcBuf);
                    }
                    ((Buffer) buf).flip();
                    StepHandler next = new StepHandler(owner, 2);
                    packet.writeAndCall(new Object[]{buf, next});
                    if (flag == 0) return;
                }
                if (result instanceof Counter) {
                    Counter counter = (Counter) result;
                    // Counter and AbstractTask results end the exchange with retry or redirect
                    // exceptions, which BaseHandler.run catches and passes to the context's
                    // callback.
                    throw new RetryException(counter.width, counter.height);
                }
                if (result instanceof AbstractTask) {
                    CacheEntry entry = new CacheEntry(null, 0, false, 0, false);
                    throw new RedirectException(entry);
                }
                throw new ProtocolException(StreamContext.strings[0]);
            }
            case 2: {
                Packet packet = (Packet) args[1];
                packet.flushEmpty(new Object[]{new StepHandler(owner, 1)});
                return;
            }
            default: {
                // Unlike steps 0 to 2, this step expects the Packet in args[0], and it never reads
                // args[1].
                Object readVal = args[1];
                StreamContext ctx = owner;
                ByteBuffer buf = ctx.buffer;
                Packet packet = (Packet) args[0];
                try {
                    String vals = DeviceInfo.toValues(new Object[]{ctx.value}).toString();
                    // The encoding charset is named by StreamContext.strings[1].
                    byte[] bytes = vals.getBytes(StreamContext.strings[1]);
                    ByteBuffer byteBuf = ByteBuffer.wrap(bytes);
                    ((Buffer) buf).clear();
                    BufferGrower.fill(new Object[]{buf, byteBuf, 1});
                    ((Buffer) buf).flip();
                    StepHandler next = new StepHandler(ctx, 0);
                    packet.writeAndCall(new Object[]{buf, next});
                } catch (IOException e) {
                    // Encoding or write failures go straight to the context's callback here
                    // instead of propagating to run.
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
