/*
 * Checks the shape of a link before it reaches config building, and builds the TUN inbound object.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URI;
import java.net.URISyntaxException;

public final class LinkTools {
    /** A vless:// link with host and port, or a talrarix-balancer:// link. */
    public static boolean isSupported(String link) {
        // The balancer prefix is matched case-sensitively and needs nothing after it.
        if (StringUtils.startsWith(link, "talrarix-balancer://", false)) {
            return true;
        }
        try {
            URI uri = new URI(link);
            // A vless URI must parse and name a host and an explicit port; without a port, getPort
            // gives -1 and the link is rejected.
            return "vless".equals(uri.getScheme()) && uri.getHost() != null && uri.getPort() != -1;
        } catch (URISyntaxException e) {
            return false;
        }
    }

    /** The TUN inbound that the balancer's routing rule names. */
    public static JSONObject defaultInbound() throws JSONException {
        return new JSONObject()
                .put("tag", "talrarix-tun")
                .put("protocol", "tun")
                .put("settings", new JSONObject().put("name", "xray0").put("MTU", 1500));
    }
}
