package app.net;

import app.text.StringDecoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ChunkedInputStream extends InputStream
{
    public final void readCrlf() throws IOException
    {
        InputStream stream = this.source;
        if (stream.read() != 13 || stream.read() != 10)
        {
            throw new IOException(messages[2]);
        }
    }

    public static final String[] messages;
    public InputStream source;
    public boolean chunked;
    public int limit;
    public int totalRead;
    public int chunkRemaining;
    public int chunkOffset;
    public ByteArrayOutputStream lineBuffer;

    public boolean expectCrlf;

    // Builds the message table from its encoded form.
    static
    {
        String[] values = new String[3];
        char partLength = '\u0007';
        int position = -1;
        int count = 0;

decoding:
        while (true)
        {
            int start = position + 1;
            char[] chars = ""
                    .substring(start, start + partLength).toCharArray();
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

                        switch (step % 7)
                        {
                        case 0:
                            key = 120;
                            break;
                        case 1:
                            key = 114;
                            break;
                        case 2:
                            key = 97;
                            break;
                        case 3:
                            key = 37;
                            break;
                        case 4:
                            key = 117;
                            break;
                        case 5:
                            key = 32;
                            break;
                        default:
                            key = 113;
                        }

                        chars[index] = (char)(current ^ key);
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
                    int next = count + 1;
                    values[count] = decoded;
                    position = start + partLength;
                    if (position < 58)
                    {
                        partLength = ""
                                .charAt(position);
                        count = next;
                        break;
                    }

                    break decoding;
                }

                mixing = 1;
            }
        }

        messages = values;
    }

    @Override
    public final int read()
    {
        try
        {
            InputStream stream = this.source;
            int value;

            if (this.limit < 0 || this.totalRead < this.limit)
            {
                if (this.chunked)
                {
                    if (this.chunkRemaining < 0)
                    {
                        return -1;
                    }

                    if (this.chunkRemaining == this.chunkOffset)
                    {
                        int mode = MessageBase.nextId;

                        ByteArrayOutputStream line = this.lineBuffer;
                        line.reset();
                        if (this.expectCrlf)
                        {
                            readCrlf();
                        }

                        int size;

                        while (true)
                        {
                            value = stream.read();
                            if (value >= 0)
                            {
                                if (value == 13 && mode == 0)
                                {
                                    continue;
                                }

                                if (value != 10 || mode != 0)
                                {
                                    line.write(value);

                                    if (mode == 0)
                                    {
                                        continue;
                                    }
                                }

                                try
                                {
                                    // The size ends where an optional chunk extension (";name=value") begins
                                    size = Integer.parseInt(line.toString().split(";", 2)[0].trim(), 16);

                                    if (size == 0)
                                    {
                                        readCrlf();
                                        size = -1;
                                    }

                                    this.expectCrlf = true;
                                    break;
                                }
                                catch (NumberFormatException e)
                                {
                                    throw new IOException(e);
                                }
                            }

                            size = -1;
                            break;
                        }

                        this.chunkRemaining = size;
                        if (size <= 0)
                        {
                            return -1;
                        }

                        this.chunkOffset = 0;
                    }
                }

                value = stream.read();

                if (value < 0)
                {
                    return value;
                }

                ++this.totalRead;
                ++this.chunkOffset;
                return value;
            }

            return -1;
        }
        catch (Throwable thrown)
        {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T)thrown;
    }
}
