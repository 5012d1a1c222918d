package unnamed;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Android side of the UI runtime (not served here): the activity that hosts
 * the UI and passes each method-channel call to the handler registered under its channel.
 */
public class BaseActivity extends Activity {
    private final Map<String, ChannelCallHandler> handlers = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The runtime shows its UI in a view of its own; the stand-in shows an empty one.
        setContentView(new View(this));
    }

    public void registerChannel(String channel, ChannelCallHandler handler) {
        handlers.put(channel, handler);
    }

    public void dispatchChannelCall(String channel, ChannelCall call, ChannelResult result) {
        ChannelCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
            return;
        }
        try {
            handler.onChannelCall(call, result);
        } catch (Exception e) {
            result.error("error", e.getMessage(), null);
        }
    }
}
