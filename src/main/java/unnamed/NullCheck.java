/*
 * Throws NullPointerException with the given message; fail never returns normally.
 */
package unnamed;

public final class NullCheck {
    public static void fail(String message) {
        throw new NullPointerException(message);
    }
}
