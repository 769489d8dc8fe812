/*
 * Parse result with type code 4 that carries settings as a map from short identifiers to integer
 * values. Its four numeric fields default to -1 until assigned.
 */
package app.net;

import java.util.HashMap;

public final class SettingsFrame implements ParseResult {

    public int headerTableSize = -1;

    public int initialWindow = -1;

    public int maxFrameSize = -1;

    public int maxStreams = -1;

    public final HashMap values;

    public static int instanceCount;

    /**
     * DEFAULT fills identifiers 0 to 6 with keys boxed as Short, so lookups must also pass short
     * keys; an int key boxes to Integer and misses.
     */
    public static final SettingsFrame DEFAULT;

    static {
        HashMap map = new HashMap<>();
        map.put((short) 0, 4194304);
        map.put((short) 1, 4194304);
        map.put((short) 2, 16384);
        map.put((short) 3, 15000);
        map.put((short) 4, 30000);
        map.put((short) 5, 30000);
        map.put((short) 6, 30000);
        DEFAULT = new SettingsFrame(map);
    }

    public SettingsFrame(HashMap values) {
        this.values = values;
    }

    @Override
    public final byte typeCode() {
        return 4;
    }
}
