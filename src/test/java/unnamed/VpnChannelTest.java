/*
 * Drives the "vpn" channel through Host.call, whose replies read "success VALUE" or "error CODE",
 * under Robolectric. It covers starting and stopping, refusal of bad links and options, how the
 * permission dialog's answer settles a waiting start, captive-portal detection from the shadowed
 * ConnectivityManager, and ping delays measured against loopback sockets. map, addNetwork and LINK
 * are shared with VpnServiceTest.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.VpnService;

import com.talrarix.app.TalraRixVpnService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class VpnChannelTest {
    static final String LINK = "vless://0b1c2d3e-1111-2222-3333-444455556666@127.0.0.1:18443?type=tcp&security=tls#home";

    private final Host host = new Host();

    private String call(String method, Object arguments) throws Exception {
        return host.call("vpn", method, arguments);
    }

    /**
     * Arguments alternate key and value, so map("link", LINK) gives {link=LINK}; an odd count
     * throws ArrayIndexOutOfBoundsException and a key that is not a String throws
     * ClassCastException.
     */
    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** Adds a network that Android reports with the given capabilities. */
    static void addNetwork(Activity activity, int id, NetworkCapabilities capabilities) {
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        Network network = ShadowNetwork.newInstance(id);
        // The network is first registered as a connected Wi-Fi network and only then given its
        // capabilities, which are what the channel's checks read.
        shadowOf(cm).addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(cm).setNetworkCapabilities(network, capabilities);
    }

    @Test
    public void startAsksPermissionBringsTheTunnelUpAndStopTakesItDown() throws Exception {
        assertEquals("success null", call("start", map("link", LINK)));
        // prepare returning null shows the app now holds VPN consent, so start obtained it before
        // bringing the tunnel up.
        assertNull(VpnService.prepare(host.activity));
        assertEquals("success true", call("running", null));
        // connectedAt is a number only while running; after stop it is null.
        assertTrue(call("connectedAt", null).matches("success \\d+"));
        assertEquals("success false", call("isAlwaysOn", null));

        assertEquals("success null", call("stop", null));
        assertNull(host.service);
        assertEquals("success false", call("running", null));
        assertEquals("success null", call("connectedAt", null));
        // A stop asked for over the channel is reported as "app"; VpnServiceTest shows "user"
        // after a revoke.
        assertEquals("success app", call("stopReason", null));
    }

    @Test
    public void startTakesABalancerLinkWithOptions() throws Exception {
        String json = "{\"links\":{\"main\":\"" + LINK + "\"},\"balancer\":{\"tag\":\"proxy\",\"selector\":[\"main\"]}}";
        // The balancer JSON travels base64url-encoded after the talrarix-balancer scheme; the
        // options string is merged into the built config, as the dns check below shows.
        String link = "talrarix-balancer://" + java.util.Base64.getUrlEncoder().encodeToString(json.getBytes());
        assertEquals("success null", call("start", map("link", link, "options", "{\"dns\":{\"servers\":[\"localhost\"]}}")));
        JSONObject config = TalraRixVpnService.activeService.currentConfig;
        assertEquals("localhost", config.getJSONObject("dns").getJSONArray("servers").get(0));
        assertEquals("talrarix-tun", config.getJSONArray("inbounds").getJSONObject(0).getString("tag"));
    }

    @Test
    public void startRefusesBadLinksAndOptions() throws Exception {
        // Missing arguments, a link that is not vless and an options string of 65537 characters
        // are all refused before any service exists.
        assertEquals("error config_invalid", call("start", null));
        assertEquals("error config_invalid", call("start", map("link", "http://127.0.0.1:18443")));
        assertEquals("error config_invalid", call("start", map("link", LINK, "options", "x".repeat(65537))));
        assertNull(host.service);
        // accepted as a link, refused when the config is built: the service goes down again
        assertEquals("error config_invalid", call("start", map("link", "talrarix-balancer://e30")));
        // The refusal is answered before the started service has finished going down, so the test
        // waits for it.
        assertTrue(host.await(() -> host.service == null));
        assertEquals("success false", call("running", null));
    }

    @Test
    public void thePermissionDialogsAnswerDecidesAndOnlyOneStartWaitsOnIt() throws Exception {
        Host.Reply denied = new Host.Reply();
        host.activity.pendingRequest = new PendingVpnRequest(LINK, null, denied);
        // Cancelling the dialog fails the waiting start with vpn_permission.
        host.activity.onActivityResult(720, Activity.RESULT_CANCELED, null);
        assertEquals("error vpn_permission", host.await(denied));
        // RESULT_OK is not trusted while Android still asks for permission
        Host.Reply unconfirmed = new Host.Reply();
        host.activity.pendingRequest = new PendingVpnRequest(LINK, null, unconfirmed);
        host.activity.onActivityResult(720, Activity.RESULT_OK, null);
        assertEquals("error vpn_permission", host.await(unconfirmed));

        Host.Reply older = new Host.Reply();
        host.activity.awaitingVpnPermission = true;
        host.activity.pendingRequest = new PendingVpnRequest(LINK, null, older);
        // While a permission request is still open, a second start takes over pendingRequest and
        // the older start fails at once with vpn_permission.
        host.activity.dispatchChannelCall("vpn", new ChannelCall("start", map("link", LINK)), new Host.Reply());
        assertEquals("error vpn_permission", host.await(older));
        PendingVpnRequest newer = host.activity.pendingRequest;
        // Stopping fails the start still waiting on the dialog and clears pendingRequest, so no
        // late dialog answer can bring the tunnel up.
        assertEquals("success null", call("stop", null));
        assertEquals("error vpn_permission", host.await((Host.Reply) newer.result));
        assertNull(host.activity.pendingRequest);
    }

    @Test
    public void isCaptiveWhenAPortalIsSeenAndNoNetworkIsValidated() throws Exception {
        shadowOf(host.activity.getSystemService(ConnectivityManager.class)).clearAllNetworks();
        // With no networks at all nothing is captive.
        assertEquals("success false", call("isCaptive", null));
        addNetwork(host.activity, 1, new NetworkCapabilities.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL).build());
        assertEquals("success true", call("isCaptive", null));
        addNetwork(host.activity, 2, new NetworkCapabilities.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED).build());
        // Once any network is validated, the portal seen on network 1 no longer counts as captive.
        assertEquals("success false", call("isCaptive", null));
    }

    @Test
    public void pingAnswersEachLinksDelayInOrder() throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // A listening socket completes TCP handshakes within its backlog of 5 even though accept
        // is never called, so a connect to it succeeds.
        try (ServerSocket open = new ServerSocket(0, 5, loopback)) {
            int closedPort;
            // Opening and closing a socket yields a port that nothing listens on, so a connect to
            // it is refused.
            try (ServerSocket closed = new ServerSocket(0, 5, loopback)) {
                closedPort = closed.getLocalPort();
            }
            String reply = call("ping", map("links", Arrays.asList("vless://id@127.0.0.1:" + open.getLocalPort(),
                    "vless://id@127.0.0.1:" + closedPort, "http://127.0.0.1:1"), "url", "http://localhost/", "timeout", 2));
            // Delays come back in link order: a millisecond count for the open port, and -1 both
            // for the refused port and for the http link that is not vless; timeout is given in
            // seconds.
            assertTrue(reply, reply.matches("success \\[\\d+, -1, -1]"));
        }
        // A ping without url, or with an empty links list, is refused as config_invalid.
        assertEquals("error config_invalid", call("ping", map("links", Arrays.asList(LINK))));
        assertEquals("error config_invalid", call("ping", map("links", Arrays.asList(), "url", "http://localhost/")));
    }
}
