/*
 * Registers handlers for the "app" and "vpn" channels on the activity, each a VpnMethodHandler
 * built with kind 0 for "app" and 1 for "vpn".
 */
package unnamed;

import com.talrarix.app.MainActivity;

/** Posted from MainActivity.onCreate: registers the handlers of the app and VPN channels. */
public final class DeferredTask implements Runnable {
    public final int kind;
    public final MainActivity activity;

    public DeferredTask(int kind, MainActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.registerChannel("app", new VpnMethodHandler(activity, 0));
        activity.registerChannel("vpn", new VpnMethodHandler(activity, 1));
    }
}
