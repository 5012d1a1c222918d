/*
 * Returns a fixed-size list view backed by the given array.
 */
package unnamed;

import java.util.Arrays;
import java.util.List;

public final class ListFactory {
    public static List listOf(Object[] values) {
        return Arrays.asList(values);
    }
}
