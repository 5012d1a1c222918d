/*
 * Builds an insertion-ordered map from pairs; a repeated key keeps its first position but takes
 * the later value.
 */
package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

public final class MapUtils {
    public static Map of(NamedValue[] pairs) {
        Map map = new LinkedHashMap();
        for (NamedValue pair : pairs) {
            map.put(pair.first, pair.second);
        }
        return map;
    }
}
