package app.net;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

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
        if (context.checkCallingOrSelfPermission(table[50]) != PackageManager.PERMISSION_GRANTED || (connectivityManager = (ConnectivityManager) context.getSystemService(table[23])) == null) {
            return null;
        }
        return connectivityManager.getActiveNetworkInfo();
    }

    public static String getConnectionType(Object[] args) {
        Context context = (Context) args[0];
        NetworkInfo networkInfo = getActiveNetworkInfo(new Object[]{context});
        String[] table = strings;
        if (networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            return table[20];
        }
        NetworkInfo refreshedInfo = getActiveNetworkInfo(new Object[]{context});
        if (refreshedInfo != null && refreshedInfo.isConnected() && refreshedInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            return table[1];
        }
        return "";
    }

    public static String getGeneration(Object[] args) {
        Context context = (Context) args[0];
        int subtype;
        NetworkInfo networkInfo = getActiveNetworkInfo(new Object[]{context});
        if (networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            NetworkInfo refreshedInfo = getActiveNetworkInfo(new Object[]{context});
            subtype = refreshedInfo != null ? refreshedInfo.getSubtype() : TelephonyManager.NETWORK_TYPE_UNKNOWN;
        } else {
            subtype = TelephonyManager.NETWORK_TYPE_UNKNOWN;
        }
        String[] table = strings;
        if (subtype == TelephonyManager.NETWORK_TYPE_GPRS || subtype == TelephonyManager.NETWORK_TYPE_EDGE) {
            return table[4];
        }
        if (subtype == TelephonyManager.NETWORK_TYPE_UMTS) {
            return table[31];
        }
        int sdk = sdkVersion;
        if (sdk >= Build.VERSION_CODES.DONUT && (subtype == TelephonyManager.NETWORK_TYPE_CDMA || subtype == TelephonyManager.NETWORK_TYPE_1xRTT)) {
            return table[38];
        }
        if (sdk >= Build.VERSION_CODES.DONUT && (subtype == TelephonyManager.NETWORK_TYPE_EVDO_0 || subtype == TelephonyManager.NETWORK_TYPE_EVDO_A)) {
            return table[35];
        }
        if (sdk >= Build.VERSION_CODES.ECLAIR) {
            switch (subtype) {
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                    return table[35];
            }
        }
        if (sdk >= Build.VERSION_CODES.FROYO && subtype == TelephonyManager.NETWORK_TYPE_IDEN) {
            return table[38];
        }
        if (sdk >= Build.VERSION_CODES.GINGERBREAD && subtype == TelephonyManager.NETWORK_TYPE_EVDO_B) {
            return table[35];
        }
        if (sdk >= Build.VERSION_CODES.HONEYCOMB && subtype == TelephonyManager.NETWORK_TYPE_LTE) {
            return table[29];
        }
        if (sdk >= Build.VERSION_CODES.HONEYCOMB && subtype == TelephonyManager.NETWORK_TYPE_EHRPD) {
            return table[35];
        }
        if (sdk >= Build.VERSION_CODES.HONEYCOMB_MR2 && subtype == TelephonyManager.NETWORK_TYPE_HSPAP) {
            return table[35];
        }
        if (sdk >= Build.VERSION_CODES.N_MR1) {
            switch (subtype) {
                case TelephonyManager.NETWORK_TYPE_IWLAN:
                case 19: // LTE_CA, not public
                    return table[18];
                case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                    return table[35];
                case TelephonyManager.NETWORK_TYPE_GSM:
                    return table[38];
            }
        }
        if (sdk >= Build.VERSION_CODES.Q && subtype == TelephonyManager.NETWORK_TYPE_NR) {
            return table[44];
        }
        return table[41];
    }

    public static String getMobileSubtypeName(Object[] args) {
        Context context = (Context) args[0];
        int subtype;
        NetworkInfo networkInfo = getActiveNetworkInfo(new Object[]{context});
        if (networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            NetworkInfo refreshedInfo = getActiveNetworkInfo(new Object[]{context});
            subtype = refreshedInfo != null ? refreshedInfo.getSubtype() : TelephonyManager.NETWORK_TYPE_UNKNOWN;
        } else {
            subtype = TelephonyManager.NETWORK_TYPE_UNKNOWN;
        }
        String[] table = strings;
        if (subtype == TelephonyManager.NETWORK_TYPE_GPRS) {
            return table[37];
        }
        if (subtype == TelephonyManager.NETWORK_TYPE_EDGE) {
            return table[19];
        }
        if (subtype == TelephonyManager.NETWORK_TYPE_UMTS) {
            return table[39];
        }
        int sdk = sdkVersion;
        if (sdk >= Build.VERSION_CODES.DONUT && subtype == TelephonyManager.NETWORK_TYPE_CDMA) {
            return table[46];
        }
        if (sdk >= Build.VERSION_CODES.DONUT && subtype == TelephonyManager.NETWORK_TYPE_EVDO_0) {
            return table[48];
        }
        if (sdk >= Build.VERSION_CODES.DONUT && subtype == TelephonyManager.NETWORK_TYPE_EVDO_A) {
            return table[34];
        }
        if (sdk >= Build.VERSION_CODES.DONUT && subtype == TelephonyManager.NETWORK_TYPE_1xRTT) {
            return table[25];
        }
        if (sdk >= Build.VERSION_CODES.ECLAIR) {
            switch (subtype) {
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                    return table[11];
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                    return table[13];
                case TelephonyManager.NETWORK_TYPE_HSPA:
                    return table[12];
            }
        }
        if (sdk >= Build.VERSION_CODES.FROYO && subtype == TelephonyManager.NETWORK_TYPE_IDEN) {
            return table[21];
        }
        if (sdk >= Build.VERSION_CODES.GINGERBREAD && subtype == TelephonyManager.NETWORK_TYPE_EVDO_B) {
            return table[22];
        }
        if (sdk >= Build.VERSION_CODES.HONEYCOMB && subtype == TelephonyManager.NETWORK_TYPE_LTE) {
            return table[6];
        }
        if (sdk >= Build.VERSION_CODES.HONEYCOMB && subtype == TelephonyManager.NETWORK_TYPE_EHRPD) {
            return table[8];
        }
        if (sdk >= Build.VERSION_CODES.HONEYCOMB_MR2 && subtype == TelephonyManager.NETWORK_TYPE_HSPAP) {
            return table[26];
        }
        if (sdk >= Build.VERSION_CODES.N_MR1) {
            switch (subtype) {
                case TelephonyManager.NETWORK_TYPE_GSM:
                    return table[3];
                case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                    return table[16];
                case TelephonyManager.NETWORK_TYPE_IWLAN:
                    return table[2];
                case 19: // LTE_CA, not public
                    return table[5];
            }
        }
        if (sdk >= Build.VERSION_CODES.Q && subtype == TelephonyManager.NETWORK_TYPE_NR) {
            return table[47];
        }
        return table[0];
    }

    @Override
    public final synchronized SessionRecord snapshot() {
        SessionRecord clone = (SessionRecord) this.prototype.clone();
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
