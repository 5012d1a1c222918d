/*
 * Returns the first element an iterable yields, or null when it yields none.
 */
package unnamed;

import java.util.Iterator;

public final class Elements {
    public static Object firstOrNull(Iterable iterable) {
        Iterator it = iterable.iterator();
        return it.hasNext() ? it.next() : null;
    }
}
