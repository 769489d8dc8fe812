/*
 * Tracks whether the device has a usable, non-roaming connection and tells the owning
 * TelemetryClient through resumeIfStarted when that changes. onReceive handles an intent whose
 * boolean extra keys[5] is set by clearing the connected flag. Otherwise it asks getNetworkInfo
 * for the active network and compares that network's connected state with the stored one.
 * getNetworkInfo reaches Context and ConnectivityManager only through reflection, taking every
 * method and argument name from the keys table that the static block fills.
 */
package app.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.lang.reflect.Method;

import app.core.AppLogger;
import app.telemetry.CallbackRunnable;
import app.text.StringDecoder;

public final class ConnectivityReceiver extends BroadcastReceiver {
    /**
     * The static block fills this table; indexes 0 to 5 name the reflected methods, their
     * arguments and the intent extra used below.
     */
    public static final String[] keys;
    /**
     * The last connected state seen. It starts false, so the first connected, non-roaming report
     * counts as a change.
     */
    public boolean connected;
    /**
     * Its owner is cast to TelemetryClient at every notification, so it must be set before the
     * first broadcast arrives.
     */
    public CallbackRunnable listener;

    // Decodes the packed string table.
    static {
        String[] table = new String[6];
        String packed = "";
        // The first segment is read while the position of the next length char is below 106. The
        // first chunk is 16 characters, and each later length is the char that follows the
        // previous chunk.
        int limit = 106;
        char chunkLength = '\u0010';
        int pos = -1;
        int index = 0;
        outer: while (true) {
            int start = pos + 1;
            String chunk = packed.substring(start, start + chunkLength);
            // pass is -1 for the first segment and 0 for the second, and it picks which branch
            // below stores the result.
            int pass = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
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
                            // Each char is XORed with a key picked by its position modulo 7: slots
                            // 0 to 6 use 33, 122, 84, 95, 65, 102 and 90. For example, position 8
                            // gives slot 1 and key 122.
                            int slot = k % 7;
                            chars[j] = (char) ((slot != 0
                                    ? slot != 1 ? slot != 2 ? slot != 3 ? slot != 4 ? slot != 5 ? 90 : 102 : 65 : 95 : 84 : 122
                                    : 33) ^ ch);
                            k++;
                            // Breaks after one char, so each pass transforms one position before j
                            // moves to k.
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
                        int next;
                        int end;
                        if (pass != 0) {
                            next = index + 1;
                            table[index] = decoded;
                            pos = start + chunkLength;
                            if (pos < limit) {
                                chunkLength = packed.charAt(pos);
                                index = next;
                                continue outer;
                            }
                            // The second segment has limit 27 and a first chunk of 12, and end =
                            // -1 makes its first start 0.
                            packed = "";
                            limit = 27;
                            chunkLength = '\f';
                            end = -1;
                        } else {
                            next = index + 1;
                            table[index] = decoded;
                            end = start + chunkLength;
                            // The table is published only after the second segment is used up.
                            if (end >= limit) {
                                keys = table;
                                break outer;
                            }
                            chunkLength = packed.charAt(end);
                        }
                        index = next;
                        start = end + 1;
                        chunk = packed.substring(start, start + chunkLength);
                        pass = 0;
                        break;
                    }
                    decoding = 1;
                }
            }
        }
    }

    public static NetworkInfo getNetworkInfo(Object[] args) {
        Context context = (Context) args[0];
        try {
            String[] table = keys;
            // Calls the Context method named by keys[3] with keys[1]. Only an Integer result of 0
            // lets the lookup go on; any other result returns null.
            Method statusMethod = Context.class.getMethod(table[3], String.class);
            if (((Integer) statusMethod.invoke(context, table[1])).intValue() == 0) {
                ConnectivityManager connectivityManager = (ConnectivityManager) Context.class.getMethod(table[0], String.class).invoke(context, table[4]);
                Method infoMethod = ConnectivityManager.class.getMethod(table[2], new Class[0]);
                if (connectivityManager != null) {
                    return (NetworkInfo) infoMethod.invoke(connectivityManager, new Object[0]);
                }
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Read once up front; a zero count ends the connected branch after a single notification.
        int count = AppLogger.counter;
        if (intent.getBooleanExtra(keys[5], false)) {
            this.connected = false;
            TelemetryClient.resumeIfStarted(new Object[]{(TelemetryClient) this.listener.owner});
            return;
        }
        NetworkInfo networkInfo = getNetworkInfo(new Object[]{context});
        // Missing or roaming network info leaves connected unchanged and sends nothing.
        if (networkInfo != null && !networkInfo.isRoaming()) {
            boolean isConnected = networkInfo.isConnected();
            if (this.connected != isConnected) {
                this.connected = isConnected;
                // Going connected notifies once and returns when count is 0, and otherwise falls
                // through to a second notification. Going disconnected notifies once.
                if (isConnected) {
                    TelemetryClient.resumeIfStarted(new Object[]{(TelemetryClient) this.listener.owner});
                    if (count == 0) {
                        return;
                    }
                }
                TelemetryClient.resumeIfStarted(new Object[]{(TelemetryClient) this.listener.owner});
            }
        }
    }
}
