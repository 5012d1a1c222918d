/*
 * Immutable start request: the server link, optional JSON options laid over the built config, and
 * the listener for the outcome.
 */
package unnamed;

/** A server to connect to and who is told how the connection went. */
public final class TunnelSession {
    public final String link;
    public final String options;
    public final ErrorListener listener;

    public TunnelSession(String link, String options, ErrorListener listener) {
        this.link = link;
        this.options = options;
        this.listener = listener;
    }
}
