/*
 * Writes a warning to the Android log, with its kind number, when a tunnel attempt reports a
 * failure code; success, a null code, logs nothing.
 */
package unnamed;

import android.util.Log;

/** The listener where no caller waits for the outcome: it only logs a failure. */
public final class ErrorCallback implements ErrorListener {
    public final int kind;

    public ErrorCallback(int kind) {
        this.kind = kind;
    }

    @Override
    public final void onError(String code) {
        if (code != null) {
            Log.w("TalraRixVpn", "tunnel " + kind + " failed: " + code);
        }
    }
}
