/*
 * Holds only the authority and the root map; it turns no file into a URI or back, as
 * FileProvider's path strategy does.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for FileProvider's path strategy (androidx is not served here): root name to directory. */
public final class RootPathMap {
    public final String authority;
    public final Map roots = new HashMap();

    public RootPathMap(String authority) {
        this.authority = authority;
    }
}
