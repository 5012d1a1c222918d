/*
 * Measures link delays one after another, then answers the callback once with the whole list. Each
 * link becomes a config through TalraRixVpnService.buildConfigFromLink and is pinged through
 * callLibXray against url within timeout.
 */
package unnamed;

import com.talrarix.app.TalraRixVpnService;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** Measures the delay of each link through the core; -1 for a link that fails. */
public final class ChannelTask implements Runnable {
    public final int timeout;
    public final int kind;
    public final List links;
    public final ResultCallback callback;
    public final String url;

    public ChannelTask(int timeout, int kind, List links, ResultCallback callback, String url) {
        this.timeout = timeout;
        this.kind = kind;
        this.links = links;
        this.callback = callback;
        this.url = url;
    }

    @Override
    public final void run() {
        List<Integer> delays = new ArrayList<>();
        for (Object link : links) {
            int delay;
            try {
                JSONObject config = TalraRixVpnService.buildConfigFromLink((String) link);
                // A reply without a "delay" field counts as -1, the same as any thrown exception,
                // including a link that is not a String.
                delay = TalraRixVpnService.callLibXray("ping", new JSONObject()
                        .put("xrayJson", config.toString())
                        .put("url", url)
                        .put("timeout", timeout)).optInt("delay", -1);
            } catch (Exception e) {
                delay = -1;
            }
            // There is one entry per link, in the same order, so an empty links list is answered
            // with an empty list.
            delays.add(delay);
        }
        callback.onResult(null, null, delays);
    }
}
