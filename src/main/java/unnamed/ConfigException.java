package unnamed;

/** A link or config that can't be turned into a working tunnel. */
public final class ConfigException extends Exception {
}
