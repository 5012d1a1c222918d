/*
 * Static helpers around the VPN service: list the capabilities of all current networks, stop the
 * service, and check links with LinkTools.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.talrarix.app.TalraRixVpnService;

import java.util.ArrayList;
import java.util.List;

public final class VpnControl {
    public static List<NetworkCapabilities> networkCapabilities(Context context) {
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        List<NetworkCapabilities> list = new ArrayList<>();
        for (Network network : cm.getAllNetworks()) {
            // A network can vanish between getAllNetworks and this lookup, which then returns
            // null; such networks are skipped.
            NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
            if (capabilities != null) {
                list.add(capabilities);
            }
        }
        return list;
    }

    /** Stops the running tunnel and service; callback, if any, is answered once it is down. */
    public static void stop(ResultCallback callback) {
        // The reason is set synchronously, before any teardown, and also when no service is
        // running.
        TalraRixVpnService.stopReason = "app";
        TalraRixVpnService service = TalraRixVpnService.runningInstance;
        if (service == null) {
            if (callback != null) {
                callback.onResult(null, null, null);
            }
            return;
        }
        // Teardown stays off the main thread; stopSelf and the reply are posted only after
        // teardown returns.
        TalraRixVpnService.worker.execute(() -> {
            service.teardown();
            TalraRixVpnService.mainHandler.post(() -> {
                service.stopSelf();
                if (callback != null) {
                    callback.onResult(null, null, null);
                }
            });
        });
    }

    public static boolean isValidLink(String link) {
        return LinkTools.isSupported(link);
    }
}
