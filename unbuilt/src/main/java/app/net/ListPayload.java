/*
 * Parse result holding a list together with a name, count and limit, reporting type code 1.
 */
package app.net;

import java.util.ArrayList;

public final class ListPayload implements ParseResult {
    public ArrayList items;
    public String name;
    public int count;
    public int limit;

    @Override
    public final byte typeCode() {
        return 1;
    }
}
