/*
 * Wraps an iterator as an iterable whose every iterator() call returns that same iterator, so only
 * one pass yields elements.
 */
package unnamed;

import java.util.Iterator;

public final class IteratorUtils {
    public static Iterable asIterable(Iterator iterator) {
        return () -> iterator;
    }
}
