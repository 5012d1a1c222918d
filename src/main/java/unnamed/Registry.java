/*
 * Holds one integer capacity fixed at construction, and no other state.
 */
package unnamed;

public final class Registry {
    public final int capacity;

    public Registry(int capacity) {
        this.capacity = capacity;
    }
}
