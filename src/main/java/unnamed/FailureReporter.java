/*
 * Passes a session's outcome to the start call's ResultCallback: a null code becomes success with
 * null, and any other code becomes an error with no message.
 */
package unnamed;

/** Hands the outcome of a started session to the start call that asked for it. */
public final class FailureReporter implements ErrorListener {
    public final int kind;
    public final PendingVpnRequest request;

    public FailureReporter(int kind, PendingVpnRequest request) {
        this.kind = kind;
        this.request = request;
    }

    @Override
    public final void onError(String code) {
        request.callback.onResult(code, null, null);
    }
}
