/*
 * Mutable pair holding one request listener and one response listener.
 */
package app.net;

public final class ExchangeHolder {
    public ConnectionListener request;

    public Listener response;
}
