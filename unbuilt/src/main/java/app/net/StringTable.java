/*
 * Defines an ArrayList subclass whose only added member is a string table that is filled once when
 * the class loads.
 */
package app.net;

import java.util.ArrayList;

import app.text.StringDecoder;

public final class StringTable extends ArrayList {
    public static final String[] names;

    // Decodes the packed string table.
    static {
        String[] table = new String[3];
        // The first chunk is 8 characters. Each later length is the char stored right after the
        // previous chunk, and that char is read while its position is below 26.
        char chunkLength = '\b';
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
                        // The key depends on position modulo 7: slots 0 to 6 map to 50, 102, 54,
                        // 121, 53, 37 and 44. For example, position 9 gives slot 2 and key 54.
                        chars[j] = (char) (ch ^ (slot != 0 ? slot != 1 ? slot != 2 ? slot != 3 ? slot != 4 ? slot != 5 ? 44 : 37 : 53 : 121 : 54 : 102 : 50));
                        k++;
                        // One char is done per pass, then j jumps to k and the loop checks again
                        // whether the chunk is finished.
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
                    table[index] = decoded;
                    pos = start + chunkLength;
                    if (pos < 26) {
                        chunkLength = ""
                                .charAt(pos);
                        index = next;
                        // Leaves the inner loop so that the outer loop recomputes start from pos
                        // and cuts the next chunk.
                        break;
                    }
                    // names is assigned only once pos reaches 26, after the last chunk.
                    names = table;
                    break outer;
                }
                decoding = 1;
            }
        }
    }
}
