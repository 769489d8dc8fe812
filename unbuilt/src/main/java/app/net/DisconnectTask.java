/*
 * Runnable that ends a connection held by a callback adapter: it reads the adapter's target as a
 * NetConnection, logs at FINE level with the connection's manager and name under the decoded log
 * tag, closes it with reason code 4 and clears its connect start time.
 */
package app.net;

import java.util.logging.Level;
import text.StringDecoder;

// Logs and closes the connection unless it is already closed
public final class DisconnectTask implements Runnable {
    public static final String logTag;
    /**
     * Adapter whose target must be a NetConnection when run executes, or the cast in run fails.
     */
    public final CallbackAdapter holder;

    static {
        // XOR-decodes the text with a repeating seven-step key
        char[] chars = "".toCharArray();
        int length = chars.length;
        int index = 0;
        // Each pass of the outer loop handles one character: the inner loop breaks right after one
        // XOR whenever the text is non-empty, and the advanced position then becomes the next
        // index.
        if (length <= 1 || length > index) {
            do {
                int position = index;
                while (true) {
                    char c = chars[index];
                    int slot = position % 7;
                    int key;
                    if (slot != 0) {
                        key = 91;
                        if (slot != 1) {
                            if (slot != 2) {
                                if (slot != 3) {
                                    if (slot != 4) {
                                        if (slot != 5) {
                                            key = 11;
                                        }
                                    } else {
                                        key = 59;
                                    }
                                } else {
                                    key = 40;
                                }
                            } else {
                                key = 77;
                            }
                        }
                    } else {
                        key = 79;
                    }
                    chars[index] = (char) (c ^ key);
                    position++;
                    if (length != 0) {
                        break;
                    }
                    index = length;
                }
                index = position;
            } while (length > index);
        }
        logTag = StringDecoder.decode(chars);
    }

    public DisconnectTask(final CallbackAdapter holder) {
        this.holder = holder;
    }

    @Override
    public final void run() {
        final NetConnection conn = (NetConnection) holder.target;

        // Returning early here skips both the log entry and the close for a connection already
        // marked closed.
        if (conn.closed) return;
        NetConnection.logWithLevelWrapper(new Object[]{conn, AppLogger.log, Level.FINE, DisconnectTask.logTag, new Object[]{conn.manager, conn.name}});
        conn.closeWithReason(new Object[]{4});
        // Zeroed only after the close call has run.
        conn.connectStart = 0L;
    }
}
