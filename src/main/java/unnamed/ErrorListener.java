/*
 * Single-method callback through which a tunnel attempt reports its outcome.
 */
package unnamed;

public interface ErrorListener {
    /** code is null when the tunnel came up, else the reason it did not. */
    void onError(String code);
}
