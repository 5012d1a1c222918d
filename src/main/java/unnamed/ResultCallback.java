/*
 * onResult may run on any thread; result is only touched later, from the main handler.
 */
package unnamed;

import com.talrarix.app.TalraRixVpnService;

/** Answers a channel call on the main thread. */
public final class ResultCallback {
    public final ChannelResult result;
    public final int kind;

    public ResultCallback(ChannelResult result, int kind) {
        this.result = result;
        this.kind = kind;
    }

    public final void onResult(String code, String message, Object value) {
        TalraRixVpnService.mainHandler.post(() -> {
            // A null code means success with value. Otherwise the error is built from code and
            // message, and value is dropped.
            if (code == null) {
                result.success(value);
            } else {
                result.error(code, message, null);
            }
        });
    }
}
