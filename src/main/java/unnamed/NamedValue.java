/*
 * Immutable pair of objects; MapUtils.of uses first as the key and second as the value.
 */
package unnamed;

public final class NamedValue {
    public final Object first;
    public final Object second;

    public NamedValue(Object first, Object second) {
        this.first = first;
        this.second = second;
    }
}
