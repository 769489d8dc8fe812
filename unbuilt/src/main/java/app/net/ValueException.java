/*
 * An exception that carries a BigInteger and uses its decimal string form as its message.
 */
package app.net;

import java.math.BigInteger;

public final class ValueException extends BaseValueException
{
    public final BigInteger value;
    
    public ValueException(BigInteger value)
    {
        this.value = value;
    }
    
    @Override
    public final String getMessage()
    {
        return value.toString();
    }
}
