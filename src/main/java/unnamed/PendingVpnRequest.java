/*
 * Holds a start call's link, options and reply. callback wraps that reply in a kind-2
 * ResultCallback, so answers reach the reply on the main thread.
 */
package unnamed;

/** A start call from the VPN channel, kept until the tunnel is up or has failed. */
public final class PendingVpnRequest {
    public final String link;
    public final String options;
    public final ChannelResult result;
    public final ResultCallback callback;

    public PendingVpnRequest(String link, String options, ChannelResult result) {
        this.link = link;
        this.options = options;
        this.result = result;
        this.callback = new ResultCallback(result, 2);
    }
}
