/*
 * Translates each SSLEngineResult.Status into a fixed integer code from 1 to 4, using a table that
 * is filled once when the class loads.
 */
package app.net;

import javax.net.ssl.SSLEngineResult;

public abstract class SslStatusMap {

    /**
     * The table is indexed by Status.ordinal(), so a lookup takes one array read; for example,
     * statusCodes[Status.CLOSED.ordinal()] yields 4.
     */
    public static final int[] statusCodes = new int[SSLEngineResult.Status.values().length];

    static {
        statusCodes[SSLEngineResult.Status.OK.ordinal()] = 1;
        statusCodes[SSLEngineResult.Status.BUFFER_OVERFLOW.ordinal()] = 2;
        statusCodes[SSLEngineResult.Status.BUFFER_UNDERFLOW.ordinal()] = 3;
        statusCodes[SSLEngineResult.Status.CLOSED.ordinal()] = 4;
    }
}
