/*
 * Exercises TalraRixVpnService itself under Robolectric. Always-on starts come from an intent with
 * VpnService.SERVICE_INTERFACE and restore the last server from last-server.json, sealed by
 * KeystoreCipher or plain JSON. Other tests check the stop reason after a revoke, which underlying
 * network the service follows, that tasks of an older generation are ignored, that teardown
 * reports whether every step worked, and how buildConfigFromLink turns single and balancer links
 * into configs or refuses them with ConfigException.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.VpnChannelTest.LINK;
import static unnamed.VpnChannelTest.map;

import android.app.Notification;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.talrarix.app.TalraRixVpnService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VpnServiceTest {
    private final Host host = new Host();

    /** Android's own start of an always-on VPN, with lastServer in last-server.json. */
    private TalraRixVpnService alwaysOnStart(byte[] lastServer) throws Exception {
        // The file is written before the service starts because the always-on start reads it then;
        // it sits in the no-backup files directory.
        Files.write(new File(host.activity.getNoBackupFilesDir(), "last-server.json").toPath(), lastServer);
        // SERVICE_INTERFACE is the intent action Android uses when it starts a VPN service itself,
        // so no channel call or permission dialog is involved.
        return host.startService(new Intent(VpnService.SERVICE_INTERFACE));
    }

    /**
     * Starts through the channel, as the UI would, and returns the running service from
     * host.service.
     */
    private TalraRixVpnService startedService() throws Exception {
        assertEquals("success null", host.call("vpn", "start", map("link", LINK)));
        return host.service.get();
    }

    private static String balancer(String json) {
        // getUrlEncoder pads with "=", and buildConfigFromLink accepts that padding.
        return "talrarix-balancer://" + Base64.getUrlEncoder().encodeToString(json.getBytes());
    }

    @Test
    public void alwaysOnStartRestoresTheSealedLastServerAndShowsTheNotification() throws Exception {
        // options is itself a JSON string nested in the stored JSON, not an object, so its quotes
        // are escaped twice.
        String json = "{\"link\":\"" + LINK + "\",\"options\":\"{\\\"dns\\\":{}}\"}";
        TalraRixVpnService service = alwaysOnStart(KeystoreCipher.INSTANCE.seal(json.getBytes()));
        // connected is set after startService returns, so the test polls for it.
        assertTrue(host.await(() -> TalraRixVpnService.connected));
        assertTrue(service.currentConfig.has("dns"));
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("TalraRix VPN", notification.extras.getString(Notification.EXTRA_TITLE));
        // The foreground notification must be ongoing so the user cannot swipe it away while the
        // tunnel runs.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    }

    @Test
    public void alwaysOnStartReadsPlainJsonAndStopsWithoutAUsableServer() throws Exception {
        alwaysOnStart(("{\"link\":\"" + LINK + "\"}").getBytes());
        assertTrue(host.await(() -> TalraRixVpnService.connected));
        assertEquals("success null", host.call("vpn", "stop", null));

        // A stored link that is not vless leaves nothing to connect to and the service stops
        // itself.
        alwaysOnStart("{\"link\":\"http://127.0.0.1:18443\"}".getBytes());
        assertTrue(host.await(() -> host.service == null));
        // Bytes that begin with KeystoreCipher.VERSION but hold no valid sealed data also stop the
        // service without connecting.
        alwaysOnStart(new byte[] {KeystoreCipher.VERSION, 1, 2, 3});
        assertTrue(host.await(() -> host.service == null));
        assertFalse(TalraRixVpnService.connected);
    }

    @Test
    public void revokeStopsWithReasonUserAndAnotherAppsVpnCountsAsReplaced() throws Exception {
        // onRevoke is what Android calls when the user or another VPN takes the VPN away.
        startedService().onRevoke();
        assertTrue(host.await(() -> host.service == null));
        assertEquals("success user", host.call("vpn", "stopReason", null));
        // Any uid other than the app's own stands for another app.
        int otherApp = android.os.Process.myUid() + 1;
        VpnChannelTest.addNetwork(host.activity, 7, new NetworkCapabilities.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_VPN)
                .setAdministratorUids(new int[] {otherApp}).setOwnerUid(otherApp).build());
        // The same stop now reads as replaced, so stopReason is worked out when asked, from the
        // VPN networks present at that moment, not only from what was stored at stop.
        assertEquals("success replaced", host.call("vpn", "stopReason", null));
    }

    @Test
    public void followsTheFirstValidatedUnderlyingNetworkElseTheFirstKnown() throws Exception {
        TalraRixVpnService service = startedService();
        UnderlyingNetworkCallback callback = service.networkCallback;
        ConnectivityManager cm = host.activity.getSystemService(ConnectivityManager.class);
        // The callback is registered with ConnectivityManager when the service starts.
        assertTrue(shadowOf(cm).getNetworkCallbacks().contains(callback));
        Network cell = ShadowNetwork.newInstance(1);
        Network wifi = ShadowNetwork.newInstance(2);
        callback.onCapabilitiesChanged(cell, new NetworkCapabilities.Builder().build());
        // The choice is applied after the callback returns, so the queued work is run before each
        // check.
        host.pump();
        // With cell the only network known, it is followed although it is not validated.
        assertEquals(cell, service.underlyingNetwork);
        callback.onCapabilitiesChanged(wifi, new NetworkCapabilities.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED).build());
        host.pump();
        // A validated network wins over one that is not.
        assertEquals(wifi, service.underlyingNetwork);
        callback.onLost(wifi);
        host.pump();
        // Losing wifi falls back to cell, the first network still known.
        assertEquals(cell, service.underlyingNetwork);

        assertEquals("success null", host.call("vpn", "stop", null));
        // Stopping unregisters the callback.
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
    }

    @Test
    public void staleGenerationsAreDroppedAndTeardownTellsWhetherEveryStepWorked() throws Exception {
        TalraRixVpnService service = startedService();
        List<String> told = new ArrayList<>();
        // A task from the previous generation reports nothing and leaves the tunnel up.
        new GenerationTask(service.generation - 1, 2, service, told::add).run();
        host.pump();
        assertTrue(told.isEmpty());
        assertNotNull(service.tunInterface);

        // A tun interface whose close always fails, to drive the failing branch of teardown.
        service.tunInterface = new ParcelFileDescriptor(ParcelFileDescriptor.createPipe()[0]) {
            @Override
            public void close() throws IOException {
                throw new IOException("busy");
            }
        };
        // teardown returns false when a step fails but still clears tunInterface and
        // activeService, so a second call finds nothing left and returns true.
        assertFalse(service.teardown());
        assertNull(service.tunInterface);
        assertNull(TalraRixVpnService.activeService);
        assertTrue(service.teardown());

        // A task of the current generation with 2 reports tunnel_error once and stops the service.
        new GenerationTask(service.generation, 2, service, told::add).run();
        assertTrue(host.await(() -> host.service == null));
        assertEquals(List.of("tunnel_error"), told);
    }

    @Test
    public void balancerLinksBecomeSortedOutboundsRoutedThroughTheBalancer() throws Exception {
        JSONObject config = TalraRixVpnService.buildConfigFromLink(balancer("{\"links\":{\"b\":\"" + LINK
                + "\",\"a\":\"" + LINK + "\"},\"balancer\":{\"tag\":\"proxy\",\"selector\":[\"a\",\"b\"]},"
                + "\"burstObservatory\":{\"subjectSelector\":[\"a\"],"
                + "\"pingConfig\":{\"destination\":\"http://localhost/\",\"connectivity\":\"http://localhost/\"}}}"));
        JSONArray outbounds = config.getJSONArray("outbounds");
        // Links come out sorted by tag, a before b, though b was listed first.
        assertEquals("a", outbounds.getJSONObject(0).getString("tag"));
        assertEquals("b", outbounds.getJSONObject(1).getString("tag"));
        assertEquals("127.0.0.1", outbounds.getJSONObject(0).getJSONObject("settings")
                .getJSONArray("vnext").getJSONObject(0).getString("address"));
        // The first routing rule sends everything from the talrarix-tun inbound to the balancer
        // tagged proxy.
        JSONObject rule = config.getJSONObject("routing").getJSONArray("rules").getJSONObject(0);
        assertEquals("proxy", rule.getString("balancerTag"));
        assertEquals("talrarix-tun", rule.getJSONArray("inboundTag").getString(0));
        JSONObject pingConfig = config.getJSONObject("burstObservatory").getJSONObject("pingConfig");
        // connectivity is dropped from burstObservatory's pingConfig while destination is kept,
        // and no plain observatory is added.
        assertFalse(pingConfig.has("connectivity"));
        assertTrue(pingConfig.has("destination"));
        assertFalse(config.has("observatory"));

        // A single link gets no routing section and an untagged outbound.
        JSONObject single = TalraRixVpnService.buildConfigFromLink(LINK);
        assertFalse(single.has("routing"));
        assertFalse(single.getJSONArray("outbounds").getJSONObject(0).has("tag"));
    }

    @Test
    public void balancerLinksBreakingARuleAreRefused() {
        String links = "\"links\":{\"a\":\"" + LINK + "\"},";
        // Each entry breaks one rule: not base64, no links, empty tag, an unknown key in balancer,
        // a selector of talrarix-tun, the selector talra, an unknown key in observatory or in
        // pingConfig, a link that is not vless, and a vless link without user or port.
        for (String bad : new String[] {
                "talrarix-balancer://***",
                balancer("{\"links\":{},\"balancer\":{\"tag\":\"p\",\"selector\":[\"a\"]}}"),
                balancer("{" + links + "\"balancer\":{\"tag\":\"\",\"selector\":[\"a\"]}}"),
                balancer("{" + links + "\"balancer\":{\"tag\":\"p\",\"selector\":[\"a\"],\"extra\":1}}"),
                balancer("{" + links + "\"balancer\":{\"tag\":\"p\",\"selector\":[\"talrarix-tun\"]}}"),
                balancer("{" + links + "\"balancer\":{\"tag\":\"p\",\"selector\":[\"talra\"]}}"),
                balancer("{" + links + "\"balancer\":{\"tag\":\"p\",\"selector\":[\"a\"]},\"observatory\":{\"extra\":1}}"),
                balancer("{" + links + "\"balancer\":{\"tag\":\"p\",\"selector\":[\"a\"]},"
                        + "\"burstObservatory\":{\"pingConfig\":{\"extra\":1}}}"),
                balancer("{\"links\":{\"a\":\"http://127.0.0.1:1\"},\"balancer\":{\"tag\":\"p\",\"selector\":[\"a\"]}}"),
                "vless://127.0.0.1"}) {
            // The bad input is the assertion message, so a failure names the entry that was
            // accepted.
            assertThrows(bad, ConfigException.class, () -> TalraRixVpnService.buildConfigFromLink(bad));
        }
    }
}
