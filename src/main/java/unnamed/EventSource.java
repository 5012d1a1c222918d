/*
 * Non-final holder of one key object fixed at construction.
 */
package unnamed;

public class EventSource {
    public final Object key;

    public EventSource(Object key) {
        this.key = key;
    }
}
