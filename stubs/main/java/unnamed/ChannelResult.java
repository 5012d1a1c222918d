package unnamed;

/** Stand-in for the UI runtime's reply to a method call (not served here). */
public interface ChannelResult {
    void success(Object value);

    void error(String code, String message, Object details);

    void notImplemented();
}
