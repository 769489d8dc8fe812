/*
 * Holds a static name table, decoded once at class load, in a HashMap subclass that declares no
 * instance members.
 */
package app.net;

import java.util.HashMap;

import util.TextUtil;

public final class HeaderNames extends HashMap {

    public static final String[] names;

    // Decodes the packed name table, stored in two segments.
    static {
        // The packed data is read as length-prefixed strings: the char at offset gives the length
        // of the string that starts at offset + 1.
        String data = "";
        // The array is sized for 35 entries, and idx advances once per decoded string.
        String[] array = new String[35];
        int limit = 516;
        char len = '\b';
        int offset = -1;
        int idx = 0;
        outer:
        while (true) {
            int start = offset + 1;
            String str = data.substring(start, start + len);
            boolean firstPart = true;
            while (true) {
                char[] chars = str.toCharArray();
                int count = chars.length;
                int pos = 0;
                // Whatever count is, the loop below visits each index once. Each visit transforms
                // one character and advances pos, and the string is complete when pos reaches
                // count.
                boolean decode = count <= 1;
                while (true) {
                    if (decode) {
                        int val = pos;
                        while (true) {
                            int key;
                            // Keys cycle every 7 positions, so index 8 uses the same key as index
                            // 1.
                            switch (val % 7) {
                                case 0: key = 94; break;
                                case 1: key = 11; break;
                                case 2: key = 61; break;
                                case 3: key = 92; break;
                                case 4: key = 35; break;
                                case 5: key = 43; break;
                                default: key = 59; break;
                            }
                            chars[pos] = (char) (key ^ chars[pos]);
                            val++;
                            if (count != 0) break;
                            pos = count;
                        }
                        pos = val;
                        decode = false;
                        continue;
                    }
                    if (count <= pos) {
                        String word = TextUtil.fromChars(chars);
                        int next;
                        // firstPart stays true while reading the first segment, which ends at
                        // limit 516. After that, data, limit and len switch to the second segment
                        // (limit 28, first length 9), and every later string takes the else
                        // branch.
                        if (firstPart) {
                            array[idx++] = word;
                            offset = start + len;
                            if (offset < limit) {
                                len = data.charAt(offset);
                                continue outer;
                            }
                            data = "";
                            limit = 28;
                            len = '\t';
                            next = -1;
                        } else {
                            array[idx++] = word;
                            next = start + len;
                            // Decoding ends once the next offset reaches the second segment's
                            // limit.
                            if (next >= limit) {
                                break outer;
                            }
                            len = data.charAt(next);
                        }
                        start = next + 1;
                        str = data.substring(start, start + len);
                        firstPart = false;
                        break;
                    }
                    decode = true;
                }
            }
        }
        names = array;
    }
}
