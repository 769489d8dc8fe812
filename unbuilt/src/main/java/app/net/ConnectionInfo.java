package app.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.util.Date;

import app.text.StringDecoder;

public final class ConnectionInfo implements PrefsHolder {
    public static final String[] strings;
    public static final int sdkVersion;
    public Context context;
    public SessionRecord prototype;

    // Decodes the packed string table.
    static {
        String[] table = new String[51];
        String packed = "";
        int limit = 339;
        char chunkLength = '\u000b';
        int pos = -1;
        int index = 0;
        outer: while (true) {
            int start = pos + 1;
            String chunk = packed.substring(start, start + chunkLength);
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
                            int slot = k % 7;
                            int key = 5;
                            if (slot != 0) {
                                key = slot != 1 ? slot != 2 ? slot != 3 ? slot != 4 ? slot != 5 ? 74 : 123 : 71 : 85 : 32 : 109;
                            }
                            chars[j] = (char) (ch ^ key);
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
                            packed = "";
                            limit = 43;
                            chunkLength = '\u0003';
                            end = -1;
                        } else {
                            next = index + 1;
                            table[index] = decoded;
                            end = start + chunkLength;
                            if (end >= limit) {
                                strings = table;
                                sdkVersion = Build.VERSION.SDK_INT;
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

    public static NetworkInfo getActiveNetworkInfo(Object[] args) {
        Context context = (Context) args[0];
        ConnectivityManager connectivityManager;
        String[] table = strings;
        if (context.checkCallingOrSelfPermission(table[50]) != 0 || (connectivityManager = (ConnectivityManager) context.getSystemService(table[23])) == null) {
            return null;
        }
        return connectivityManager.getActiveNetworkInfo();
    }

    public static String getConnectionType(Object[] args) {
        Context context = (Context) args[0];
        NetworkInfo networkInfo = getActiveNetworkInfo(new Object[]{context});
        String[] table = strings;
        if (networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == 0) {
            return table[20];
        }
        NetworkInfo networkInfo2 = getActiveNetworkInfo(new Object[]{context});
        if (networkInfo2 != null && networkInfo2.isConnected() && networkInfo2.getType() == 1) {
            return table[1];
        }
        return "";
    }

    public static String getGeneration(Object[] args) {
        Context context = (Context) args[0];
        int subtype;
        String result;
        NetworkInfo networkInfo = getActiveNetworkInfo(new Object[]{context});
        if (networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == 0) {
            NetworkInfo networkInfo2 = getActiveNetworkInfo(new Object[]{context});
            subtype = networkInfo2 != null ? networkInfo2.getSubtype() : 0;
        } else {
            subtype = 0;
        }
        String[] table = strings;
        if (subtype == 1 || subtype == 2) {
            return table[4];
        }
        if (subtype == 3) {
            return table[31];
        }
        int sdk = sdkVersion;
        if (sdk >= 4 && (subtype == 4 || subtype == 7)) {
            return table[38];
        }
        if (sdk >= 4 && (subtype == 5 || subtype == 6)) {
            return table[35];
        }
        if (sdk >= 5) {
            switch (subtype) {
                case 8:
                case 9:
                case 10:
                    return table[35];
            }
        }
        if (sdk >= 8 && subtype == 11) {
            return table[38];
        }
        if (sdk >= 9 && subtype == 12) {
            return table[35];
        }
        if (sdk >= 11 && subtype == 13) {
            return table[29];
        }
        if (sdk >= 11 && subtype == 14) {
            return table[35];
        }
        if (sdk >= 13 && subtype == 15) {
            return table[35];
        }
        if (sdk >= 25) {
            switch (subtype) {
                case 18:
                case 19:
                    return table[18];
                case 17:
                    return table[35];
                case 16:
                    return table[38];
            }
        }
        if (sdk >= 29 && subtype == 20) {
            return table[44];
        }
        result = table[41];
        return result;
    }

    public static String getMobileSubtypeName(Object[] args) {
        Context context = (Context) args[0];
        int subtype;
        String result;
        NetworkInfo networkInfo = getActiveNetworkInfo(new Object[]{context});
        if (networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == 0) {
            NetworkInfo networkInfo2 = getActiveNetworkInfo(new Object[]{context});
            subtype = networkInfo2 != null ? networkInfo2.getSubtype() : 0;
        } else {
            subtype = 0;
        }
        String[] table = strings;
        if (subtype == 1) {
            return table[37];
        }
        if (subtype == 2) {
            return table[19];
        }
        if (subtype == 3) {
            return table[39];
        }
        int sdk = sdkVersion;
        if (sdk >= 4 && subtype == 4) {
            return table[46];
        }
        if (sdk >= 4 && subtype == 5) {
            return table[48];
        }
        if (sdk >= 4 && subtype == 6) {
            return table[34];
        }
        if (sdk >= 4 && subtype == 7) {
            return table[25];
        }
        if (sdk >= 5) {
            switch (subtype) {
                case 8:
                    return table[11];
                case 9:
                    return table[13];
                case 10:
                    return table[12];
            }
        }
        if (sdk >= 8 && subtype == 11) {
            return table[21];
        }
        if (sdk >= 9 && subtype == 12) {
            return table[22];
        }
        if (sdk >= 11 && subtype == 13) {
            return table[6];
        }
        if (sdk >= 11 && subtype == 14) {
            return table[8];
        }
        if (sdk >= 13 && subtype == 15) {
            return table[26];
        }
        if (sdk >= 25) {
            switch (subtype) {
                case 16:
                    return table[3];
                case 17:
                    return table[16];
                case 18:
                    return table[2];
                case 19:
                    return table[5];
            }
        }
        if (sdk >= 29 && subtype == 20) {
            return table[47];
        }
        result = table[0];
        return result;
    }

    @Override // app.net.PrefsHolder
    public final synchronized SessionRecord snapshot() {
        SessionRecord clone;
        clone = (SessionRecord) this.prototype.clone();
        Context context = this.context;
        if (context != null) {
            clone.reference = getConnectionType(new Object[]{context});
            clone.status = getMobileSubtypeName(new Object[]{this.context});
            clone.summary = getGeneration(new Object[]{this.context});
        }
        clone.lastUpdated = new Date();
        clone.expiresAt = (int) (System.currentTimeMillis() / 1000);
        return clone;
    }
}
