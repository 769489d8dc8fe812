/*
 * Holds a URL and a raw HashMap of parameters as public, mutable fields.
 */
package app.net;

import java.net.URL;
import java.util.HashMap;

public final class RouteEntry
{
    public URL url;
    public HashMap params;
}
