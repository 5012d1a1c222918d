/*
 * Event holding a key object fixed when the event is built.
 */
package unnamed;

public class KeyedEvent implements Event {
    public final Object key;

    public KeyedEvent(Object key) {
        this.key = key;
    }
}
