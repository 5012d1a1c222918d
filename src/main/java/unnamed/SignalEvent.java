/*
 * Stateless event with a single shared INSTANCE and a private constructor.
 */
package unnamed;

public final class SignalEvent implements Event {
    public static final SignalEvent INSTANCE = new SignalEvent();

    private SignalEvent() {
    }
}
