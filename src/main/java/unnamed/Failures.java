/*
 * Throwing helpers: a failed check raises IllegalStateException, and a bad path raises
 * IllegalArgumentException with the file appended to the message.
 */
package unnamed;

import java.io.File;

public final class Failures {
    public static void checkFailed(String message) {
        throw new IllegalStateException(message);
    }

    public static void unresolvedPath(File file, String message) {
        throw new IllegalArgumentException(message + file);
    }
}
