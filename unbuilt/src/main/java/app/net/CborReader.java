package app.net;

import java.io.Closeable;
import java.math.BigInteger;

import text.Chars;

public final class CborReader implements Closeable {

  public static final String[] STRINGS;

  public static final boolean ASSERTIONS_DISABLED;

  public static final ByteBuffer2 EMPTY_BUFFER;

  public final ByteSource source;

  public final ByteBuffer2 scratch;

  public ByteBuffer2 current = EMPTY_BUFFER;

  public int pos;

  public int markPos;

  static {
    String[] table = new String[5];
    int count = unpack("", 109, '\u001e', table, 0);
    unpack("", 15, '\u0007', table, count);
    STRINGS = table;
    ASSERTIONS_DISABLED = true;
    EMPTY_BUFFER = ByteBuffer2.wrap(new Object[] { new byte[0], 0, 0 });
  }

  // Splits the length-prefixed chunks of data and removes the per-character XOR mask from each.
  private static int unpack(String data, int limit, int length, String[] out, int count) {
    int pos = -1;
    while (true) {
      int start = pos + 1;
      char[] chars = data.substring(start, start + length).toCharArray();
      for (int k = 0; k < chars.length; k++) {
        chars[k] = (char) (chars[k] ^ mask(k));
      }
      out[count++] = Chars.asString(chars);
      pos = start + length;
      if (pos >= limit) {
        return count;
      }
      length = data.charAt(pos);
    }
  }

  private static int mask(int index) {
    switch (index % 7) {
      case 0:
        return 56;
      case 1:
        return 101;
      case 2:
        return 33;
      case 3:
        return 61;
      case 4:
        return 3;
      case 5:
        return 9;
      default:
        return 48;
    }
  }

  public CborReader(ByteSource source, ParserConfig config) {
    int size = 8;
    if (size < 0)
      throw new IllegalArgumentException(ByteBuffer2.STRINGS[14]);
    this.scratch = ByteBuffer2.wrap(new Object[] { new byte[size], 0, size });
    boolean flag = BaseException.flag;
    if (source == null)
      throw new NullPointerException(String.valueOf(STRINGS[2])); 
    this.source = source;
    config.getClass();
    if (Packet.flag != 0)
      BaseException.flag = !flag; 
  }

  public final int readInt() {
    byte code = readByte();
    int unsignedCode = code & 0xFF;
    if (unsignedCode > 127 && unsignedCode < 224) {
      long value;
      switch (unsignedCode) {
        case 204:
          return readByte() & 0xFF;
        case 205:
          return readSlice(new Object[] { Integer.valueOf(2) }).getShort(new Object[] { Integer.valueOf(this.markPos) }) & 0xFFFF;
        case 206:
          int n = readSlice(new Object[] { Integer.valueOf(4) }).getInt(new Object[] { Integer.valueOf(this.markPos) });
          if (n < 0) {
            BigInteger bigInteger = BigInteger.valueOf((n & 0x7FFFFFFF) + 2147483648L);
            throw new ValueException(bigInteger);
          } 
          return n;
        case 207:
          value = readSlice(new Object[] { Integer.valueOf(8) }).getLong(new Object[] { Integer.valueOf(this.markPos) });
          if (value < 0L || value > Integer.MAX_VALUE) {
            BigInteger bigInteger = BigInteger.valueOf(value + Long.MIN_VALUE).setBit(63);
            throw new ValueException(bigInteger);
          } 
          return (int)value;
        case 208:
          return readByte();
        case 209:
          return readSlice(new Object[] { Integer.valueOf(2) }).getShort(new Object[] { Integer.valueOf(this.markPos) });
        case 210:
          return readSlice(new Object[] { Integer.valueOf(4) }).getInt(new Object[] { Integer.valueOf(this.markPos) });
        case 211:
          value = readSlice(new Object[] { Integer.valueOf(8) }).getLong(new Object[] { Integer.valueOf(this.markPos) });
          if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
            BigInteger bigInteger = BigInteger.valueOf(value);
            throw new ValueException(bigInteger);
          } 
          return (int)value;
      } 
      Object[] args = new Object[2];
      args[1] = Integer.valueOf(code);
      args[0] = STRINGS[4];
      throw unexpected(args);
    } 
    return code;
  }

  public static BaseException unexpected(Object[] args) {
    String expected = (String)args[0];
    int code = ((Integer)args[1]).intValue();
    TypeCode typeCode = TypeCode.FORMAT_TABLE[code & 0xFF];
    TypeCode neverUsed = TypeCode.NEVER_USED;
    if (typeCode == neverUsed) {
      return new FormatException(String.format(STRINGS[1], expected));
    } 
    if (typeCode == neverUsed) {
      throw new TypeException(TypeCode.STRINGS[36]);
    } 
    String name = typeCode.valueType.name();
    String typeName = name.substring(0, 1) + name.substring(1).toLowerCase();
    Object[] formatArgs = new Object[3];
    formatArgs[0] = expected;
    formatArgs[1] = typeName;
    formatArgs[2] = Byte.valueOf((byte)code);
    return new StreamException(String.format(STRINGS[0], formatArgs));
  }

  public final byte readByte() {
    ByteBuffer2 buffer = this.current;
    int size = buffer.size;
    int position = this.pos;
    if (size > position) {
      byte b = buffer.getByte(new Object[] { Integer.valueOf(position) });
      this.pos = this.pos + 1;
      return b;
    } 
    nextBuffer();
    buffer = this.current;
    if (buffer.size > 0) {
      byte b = buffer.getByte(new Object[] { Integer.valueOf(0) });
      this.pos = 1;
      return b;
    } 
    return readByte();
  }

  public final ByteBuffer2 readSlice(Object[] args) {
    Integer zero = 0;
    int length = ((Integer)args[0]).intValue();
    boolean flag = BaseException.flag;
    ByteBuffer2 buffer = this.current;
    int size = buffer.size;
    int position = this.pos;
    int copied = size - position;
    if (copied >= length) {
      this.markPos = position;
      this.pos = position + length;
      return buffer;
    } 
    // The requested bytes span several source buffers, so they are gathered into the scratch buffer.
    ByteBuffer2 scratch = this.scratch;
    if (copied > 0) {
      scratch.putBuffer(new Object[] { zero, buffer, Integer.valueOf(position), Integer.valueOf(copied) });
      length -= copied;
    } else {
      copied = 0;
    } 
    do {
      nextBuffer();
      ByteBuffer2 next = this.current;
      int available = next.size;
      if (available >= length) {
        scratch.putBuffer(new Object[] { Integer.valueOf(copied), next, zero, Integer.valueOf(length) });
        this.pos = length;
        if (!flag)
          break; 
      } 
      scratch.putBuffer(new Object[] { Integer.valueOf(copied), this.current, zero, Integer.valueOf(available) });
      length -= available;
      copied += available;
    } while (!flag);
    this.markPos = 0;
    return scratch;
  }

  @Override
  public final void close() {
    this.current = EMPTY_BUFFER;
    this.pos = 0;
    ((StreamGuard)this.source).close();
  }

  public final void nextBuffer() {
    StreamGuard guard = (StreamGuard)this.source;
    ByteBuffer2 next;
    if (guard.closed) {
      next = null;
    } else {
      guard.closed = true;
      next = guard.source;
    } 
    if (next == null)
      throw new InsufficientBufferException(); 
    if (!ASSERTIONS_DISABLED && this.current == null)
      throw new AssertionError(); 
    // size of the buffer being replaced; read but not used
    int previousSize = this.current.size;
    this.current = next;
    this.pos = 0;
  }
}
