package app.net;

import app.text.StringDecoder;

public final class SyncRecord extends ServerEntry {
    public static final String[] keys;

    public final long timestamp;
    public final boolean enabled;

    // Decodes the packed string table.
    static {
        String[] table = new String[7];
        String packed = "";
        int limit = 28;
        char chunkLength = '\u0007';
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
                            int key = slot != 0 ? slot != 1 ? slot != 2 ? slot != 3 ? slot != 4 ? slot != 5 ? 5 : 108 : 112 : 42 : 44 : 107 : 105;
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
                            limit = 14;
                            chunkLength = '\u0007';
                            end = -1;
                        } else {
                            next = index + 1;
                            table[index] = decoded;
                            end = start + chunkLength;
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

    public SyncRecord(String str, int i, boolean z, long timestamp, boolean enabled) {
        super(i, str, z);
        this.timestamp = timestamp;
        this.enabled = enabled;
    }

    public static SyncRecord read(Object[] args) {
        ConfigSource configSource = (ConfigSource) args[0];
        int count = ServerEntry.counter;
        SyncRecord record = new SyncRecord(configSource.getString(new Object[]{keys[3]}), configSource.getNumber(new Object[]{keys[1]}).intValue(), configSource.getBoolean(new Object[]{keys[4]}), configSource.getNumber(new Object[]{keys[6]}).longValue(), configSource.getBoolean(new Object[]{keys[5]}));
        if (StreamWriter.flag != 0) {
            ServerEntry.counter = count + 1;
        }
        return record;
    }

    public static ConfigSource write(Object[] args) {
        SyncRecord record = (SyncRecord) args[0];
        ConfigSource configSource = ServerEntry.writeFields(new Object[]{record});
        configSource.putLong(new Object[]{keys[2], Long.valueOf(record.timestamp)});
        configSource.putBoolean(new Object[]{keys[0], record.enabled});
        return configSource;
    }
}
