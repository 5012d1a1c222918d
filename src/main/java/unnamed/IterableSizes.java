/*
 * Gives a collection's own size, or the caller's fallback for other iterables.
 */
package unnamed;

import java.util.Collection;

public final class IterableSizes {
    public static int sizeOrDefault(Iterable iterable, int size) {
        return iterable instanceof Collection ? ((Collection) iterable).size() : size;
    }
}
