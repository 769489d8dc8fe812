/*
 * Holds a label, a numeric level and a name, plus a shared string table that the static block
 * fills once from a single packed segment.
 */
package app.net;

import app.text.StringDecoder;

public final class VersionInfo {
    public static final String[] labels;
    public String label;
    public int level;
    public String name;

    // Decodes the packed string table.
    static {
        String[] table = new String[3];
        // The first chunk is 27 characters. Each following length is the char stored after the
        // previous chunk, and reading stops once that position reaches 88.
        char chunkLength = '\u001b';
        int pos = -1;
        int index = 0;
        outer: while (true) {
            int start = pos + 1;
            char[] chars = ""
                    .substring(start, start + chunkLength).toCharArray();
            int length = chars.length;
            int j = 0;
            int decoding;
            if (length <= 1) {
                decoding = 1;
            } else {
                decoding = 0;
            }
            while (true) {
                if (decoding != 0) {
                    int k = j;
                    while (true) {
                        char ch = chars[j];
                        int slot = k % 7;
                        // The key per position modulo 7 is 14, 32, 8 and 10 for slots 0 to 3, 103
                        // for both slots 4 and 5, and 63 for slot 6. For example, position 11
                        // gives slot 4 and key 103.
                        chars[j] = (char) (ch ^ (slot != 0 ? slot != 1 ? slot != 2 ? slot != 3 ? slot != 4 && slot != 5 ? 63 : 103 : 10 : 8 : 32 : 14));
                        k++;
                        if (length != 0) {
                            break;
                        }
                        j = length;
                    }
                    j = k;
                    decoding = 0;
                    continue;
                }
                if (length <= j) {
                    String decoded = StringDecoder.decode(chars);
                    int next = index + 1;
                    // The array has room for three chunks; a fourth would throw
                    // ArrayIndexOutOfBoundsException.
                    table[index] = decoded;
                    pos = start + chunkLength;
                    if (pos < 88) {
                        chunkLength = ""
                                .charAt(pos);
                        index = next;
                        break;
                    }
                    // labels is assigned only here, once the position check fails.
                    labels = table;
                    break outer;
                }
                decoding = 1;
            }
        }
    }
}
