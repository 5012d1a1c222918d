/*
 * Event holding a key object set once at construction.
 */
package unnamed;

public class NullableKeyedEvent implements Event {
    public final Object key;

    public NullableKeyedEvent(Object key) {
        this.key = key;
    }
}
