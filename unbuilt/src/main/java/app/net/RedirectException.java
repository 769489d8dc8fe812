/*
 * Defines an IOException that carries its SyncRecord, with a message made of a fixed prefix and
 * the record's text.
 */
package app.net;

import java.io.IOException;

import app.text.StringDecoder;

public final class RedirectException extends IOException {
    public static final String messagePrefix;
    public final SyncRecord request;

    // Decodes the message prefix.
    static {
        char[] chars = "".toCharArray();
        int length = chars.length;
        int j = 0;
        if (length <= 1 || length > j) {
            do {
                int k = j;
                while (true) {
                    char ch = chars[j];
                    int slot = k % 7;
                    // The keys by position modulo 7 are 40, 119, 92, 58, 20, 110 and 54 for slots
                    // 0 to 6.
                    chars[j] = (char) (ch ^ (slot != 0
                            ? slot != 1 ? slot != 2 ? slot != 3 ? slot != 4 ? slot != 5 ? 54 : 110 : 20 : 58 : 92 : 119 : 40));
                    k++;
                    if (length != 0) {
                        break;
                    }
                    j = length;
                }
                j = k;
            } while (length > j);
        }
        messagePrefix = StringDecoder.decode(chars);
    }

    public RedirectException(SyncRecord request) {
        // Because request.toString() runs first, a null request throws before the field is set.
        super(messagePrefix + request.toString());
        boolean state = FrameException.state;
        this.request = request;
        if (StreamWriter.flag != 0) {
            FrameException.state = !state;
        }
    }
}
