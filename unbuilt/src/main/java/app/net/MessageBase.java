/*
 * Base for messages that serialise as a subclass-supplied start line, then the header text from
 * headerBuilder followed by CRLF, then optionally the body stream. toString produces the same
 * output without the body. A static initializer decodes a two-entry header name table, builds a
 * StringTable from three entries of StringTable.names, and sets the CRLF characters.
 */
package app.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import util.TextUtil;

public abstract class MessageBase {
    public final HeaderBuilder headerBuilder = new HeaderBuilder();

    public String target;

    public InputStream body;

    public static int nextId;

    @Override
    public final String toString() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Passing false leaves the body out, so toString never consumes the body stream; an
            // IOException yields null instead of text.
            writeTo(new Object[]{baos, Boolean.FALSE});
            return baos.toString();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * args[0] is the target stream and args[1] a Boolean body flag. The bytes come from
     * String.getBytes(), so the platform's default charset decides the encoding.
     */
    public final void writeTo(Object[] args) throws IOException {
        OutputStream out = (OutputStream) args[0];
        boolean withBody = (Boolean) args[1];
        out.write(startLine().getBytes());
        // Appending crlf after the header text ends the header section.
        out.write((headerBuilder.toString() + String.valueOf(crlf)).getBytes());
        if (withBody && body != null) {
            InputStream is = body;
            // exit is read once before copying. When it is false, the loop copies 16384-byte
            // chunks until read returns -1; when it is true, only the first chunk is copied.
            boolean exit = DeviceInfo.done;
            byte[] buf = new byte[16384];
            int read;
            do {
                read = is.read(buf);
                if (read < 0) break;
                out.write(buf, 0, read);
            } while (!exit);
        }
    }

    public static final String[] headerNames;

    public static final StringTable table;

    public static final char[] crlf;

    // Decodes the packed header name table.
    static {
        // Decodes the same length-prefixed layout as the other tables, starting with length 17 and
        // stopping once the offset reaches 39. Each character is transformed with a key chosen by
        // its index mod 7.
        String data = "";
        String[] parts = new String[2];
        char len = '\u0011';
        int offset = -1;
        int partIdx = 0;
        outer:
        while (true) {
            int start = offset + 1;
            char[] chars = data.substring(start, start + len).toCharArray();
            int count = chars.length;
            int idx = 0;
            boolean decode = count <= 1;
            while (true) {
                if (decode) {
                    int i = idx;
                    while (true) {
                        char key = chars[idx];
                        int pos = i % 7;
                        int kbyte;
                        if (pos == 0) { kbyte = 46; }
                        else if (pos == 1) { kbyte = 91; }
                        else if (pos == 2) { kbyte = 117; }
                        else if (pos == 3) { kbyte = 17; }
                        else if (pos == 4) { kbyte = 34; }
                        else if (pos == 5) { kbyte = 92; }
                        else { kbyte = 116; }
                        chars[idx] = (char)(key ^ kbyte);
                        i++;
                        if (count != 0) break;
                        idx = count;
                    }
                    idx = i;
                    decode = false;
                    continue;
                }
                if (count <= idx) {
                    String res = TextUtil.fromChars(chars);
                    parts[partIdx++] = res;
                    offset = start + len;
                    if (offset < 39) {
                        len = data.charAt(offset);
                        // This break restarts the outer loop at the next segment's start.
                        break;
                    }
                    break outer;
                }
                decode = true;
            }
        }
        headerNames = parts;

        StringTable st = new StringTable();
        st.add(StringTable.names[1]);
        st.add(StringTable.names[0]);
        st.add(StringTable.names[2]);
        table = st;

        crlf = new char[]{'\r', '\n'};
    }

    /**
     * writeTo emits this text directly before the header text and adds no separator between them.
     */
    public abstract String startLine();

}
