/*
 * Runs one service action picked by kind; every kind other than 2 and 3 recomputes the underlying
 * network.
 */
package unnamed;

import com.talrarix.app.TalraRixVpnService;

/** Service work by kind: 2 teardown, 3 revoke, 4 following the underlying network. */
public final class ServiceTask implements Runnable {
    public final TalraRixVpnService service;
    public final int kind;

    public ServiceTask(TalraRixVpnService service, int kind) {
        this.service = service;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 2:
                service.teardown();
                break;
            case 3:
                // A revoke stops the tunnel as the app's own stop does, with "user" as the reason.
                VpnControl.stop(null);
                // This is written after stop, because stop itself sets stopReason to "app" first;
                // in the other order the reason would stay "app".
                TalraRixVpnService.stopReason = "user";
                break;
            default:
                service.updateUnderlyingNetwork();
                break;
        }
    }
}
