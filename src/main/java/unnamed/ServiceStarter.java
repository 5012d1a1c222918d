/*
 * Starts a service intent as a foreground service through the given context.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

public final class ServiceStarter {
    public static void start(Context context, Intent intent) {
        context.startForegroundService(intent);
    }
}
