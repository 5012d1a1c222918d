package unnamed;

import java.io.IOException;

/** Stand-in for the UI runtime's method-call handler (not served here). */
public interface ChannelCallHandler {
    void onChannelCall(ChannelCall call, ChannelResult result) throws IOException;
}
