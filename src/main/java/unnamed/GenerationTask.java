/*
 * Brings a tunnel up for one session, or takes a failed one down. run does nothing when the
 * service's generation has moved past gen; otherwise it always calls teardown first. Kind 2 then
 * only stops the service and reports tunnel_error. Other kinds turn the link into a config,
 * establish the TUN interface, start the core and register a network watcher. Every outcome is
 * handed to the main thread.
 */
package unnamed;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.ParcelFileDescriptor;

import com.talrarix.app.TalraRixVpnService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Worker-thread work of one service generation; dropped once the generation has moved on.
 * With a session it brings the tunnel up; with kind 2 it takes the failed tunnel down.
 */
public final class GenerationTask implements Runnable {
    public final int gen;
    public final int kind;
    public final TalraRixVpnService service;
    public final TunnelSession session;
    public final ErrorListener handler;

    public GenerationTask(int gen, TalraRixVpnService service, TunnelSession session) {
        this.gen = gen;
        this.kind = 0;
        this.service = service;
        this.session = session;
        this.handler = null;
    }

    public GenerationTask(int gen, int kind, TalraRixVpnService service, ErrorListener handler) {
        this.gen = gen;
        this.kind = kind;
        this.service = service;
        this.session = null;
        this.handler = handler;
    }

    @Override
    public final void run() {
        if (service.generation != gen) {
            return;
        }
        service.teardown();
        if (kind == 2) {
            TalraRixVpnService.mainHandler.post(() -> {
                service.stopSelf();
                handler.onError("tunnel_error");
            });
            return;
        }
        try {
            JSONObject config = TalraRixVpnService.buildConfigFromLink(session.link);
            // Each top-level key of options replaces the same key in the built config; for
            // example, options {"log":{}} replaces any log section the link produced.
            if (session.options != null) {
                JSONObject options = new JSONObject(session.options);
                for (Iterator<String> it = options.keys(); it.hasNext();) {
                    String key = it.next();
                    config.put(key, options.get(key));
                }
            }
            // The interface gets a /30 address, a default route for all IPv4 traffic, one DNS
            // server and the same 1500 MTU as defaultInbound. Excluding this package keeps the
            // app's own traffic outside the tunnel.
            ParcelFileDescriptor tun = service.new Builder()
                    .setSession("TalraRix VPN")
                    .addAddress("172.19.0.1", 30)
                    .addRoute("0.0.0.0", 0)
                    .addDnsServer("1.1.1.1")
                    .setMtu(1500)
                    .addDisallowedApplication(service.getPackageName())
                    .establish();
            // establish returns null when VPN permission has not been granted, so that case is
            // reported as vpn_permission.
            if (tun == null) {
                fail("vpn_permission");
                return;
            }
            service.tunInterface = tun;
            service.dnsNeedsReset = true;
            service.startXray(config, tun);
            // The callback is stored before it is registered, so its first events already pass its
            // networkCallback == this check; only non-VPN networks with internet are watched.
            UnderlyingNetworkCallback callback = new UnderlyingNetworkCallback(service);
            service.networkCallback = callback;
            service.getSystemService(ConnectivityManager.class).registerNetworkCallback(
                    new NetworkRequest.Builder()
                            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                            .build(), callback);
            // State changes on the main thread. The session is answered with success only if it is
            // still the active one, and clearing activeSession keeps a later fail from answering
            // it a second time.
            TalraRixVpnService.mainHandler.post(() -> {
                TalraRixVpnService.connected = true;
                TalraRixVpnService.connectedAt = System.currentTimeMillis();
                TalraRixVpnService.activeService = service;
                if (TalraRixVpnService.activeSession == session) {
                    TalraRixVpnService.activeSession = null;
                    session.listener.onError(null);
                }
            });
        } catch (ConfigException | JSONException e) {
            fail("config_invalid");
        } catch (Exception e) {
            fail("tunnel_error");
        }
    }

    /** Tells the session's caller, if it still waits, and takes the service down. */
    private void fail(String code) {
        TalraRixVpnService.mainHandler.post(() -> {
            if (TalraRixVpnService.activeSession == session) {
                TalraRixVpnService.activeSession = null;
                session.listener.onError(code);
            }
            // restartTunnel reports its own outcome to an ErrorCallback, which only logs it.
            service.restartTunnel(new ErrorCallback(16));
        });
    }
}
