/*
 * Parse result that carries a byte buffer and reports type code 2.
 */
package app.net;

import java.nio.ByteBuffer;

public final class BufferPayload implements ParseResult {
    public ByteBuffer buffer;

    @Override
    public final byte typeCode() {
        return 2;
    }
}
