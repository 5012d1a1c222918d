/*
 * Builds an insertion-ordered set from an array, dropping repeated strings after the first.
 */
package unnamed;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public final class StringSets {
    public static Set<String> of(String[] values) {
        return new LinkedHashSet<>(Arrays.asList(values));
    }
}
