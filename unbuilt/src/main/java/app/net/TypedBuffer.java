/*
 * Wraps a ByteBuffer as a Typed value whose type code is always 6.
 */
package app.net;

import java.nio.ByteBuffer;

public final class TypedBuffer
    implements Typed
{
    @Override
    public final byte getType()
    {
        return 6;
    }
    
    public ByteBuffer buffer;
}
