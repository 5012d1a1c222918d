/*
 * Receives ConnectivityManager callbacks but changes service state only on the main thread. It
 * records each watched network's validated flag in networkStates and then asks the service to
 * update its underlying network.
 */
package unnamed;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.talrarix.app.TalraRixVpnService;

/** Keeps the service's view of the non-VPN networks, and which of them are validated. */
public final class UnderlyingNetworkCallback extends ConnectivityManager.NetworkCallback {
    public final TalraRixVpnService service;

    public UnderlyingNetworkCallback(TalraRixVpnService service) {
        this.service = service;
    }

    @Override
    public final void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
        // The flag is read here, before posting, so the main thread gets the value for this very
        // event.
        boolean validated = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        TalraRixVpnService.mainHandler.post(() -> {
            // A callback that is no longer service.networkCallback, such as one replaced by a
            // newer tunnel, changes nothing.
            if (service.networkCallback == this) {
                service.networkStates.put(network, validated);
                service.updateUnderlyingNetwork();
            }
        });
    }

    @Override
    public final void onLost(Network network) {
        TalraRixVpnService.mainHandler.post(() -> {
            if (service.networkCallback == this) {
                service.networkStates.remove(network);
                service.updateUnderlyingNetwork();
            }
        });
    }
}
