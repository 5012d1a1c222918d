/*
 * Any exception answers {"success":false}, so one unusable line in convertShareLinksToXrayJson
 * refuses every link; only vless converts here, unlike the libXray converter, which also takes
 * other share-link protocols.
 */
package libXray;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Xray core's binding (not served here). It turns vless links into outbounds,
 * keeps whether a config runs, and pings a config's first server with a TCP connection; it moves
 * no traffic.
 */
public final class LibXray {
    private static boolean running;

    /** Answers {"success":bool,"data":{...}} for a {"method","payload"} request. */
    public static synchronized String invoke(String request) {
        try {
            JSONObject call = new JSONObject(request);
            JSONObject payload = call.getJSONObject("payload");
            JSONObject data = new JSONObject();
            switch (call.getString("method")) {
                case "convertShareLinksToXrayJson": {
                    JSONArray outbounds = new JSONArray();
                    for (String line : payload.getString("text").split("\n")) {
                        if (!line.trim().isEmpty()) {
                            outbounds.put(vless(line.trim()));
                        }
                    }
                    data.put("outbounds", outbounds);
                    break;
                }
                case "runXray":
                    // Only an empty outbounds list is refused; the config is otherwise neither
                    // checked nor run, where the real core rejects a config it cannot start.
                    if (new JSONObject(payload.getString("xrayJson")).getJSONArray("outbounds").length() == 0) {
                        throw new IllegalArgumentException("no outbounds");
                    }
                    running = true;
                    break;
                case "getXrayState":
                    data.put("running", running);
                    break;
                case "stopXray":
                    running = false;
                    break;
                case "ping": {
                    JSONObject server = new JSONObject(payload.getString("xrayJson")).getJSONArray("outbounds")
                            .getJSONObject(0).getJSONObject("settings").getJSONArray("vnext").getJSONObject(0);
                    long start = System.nanoTime();
                    try (Socket socket = new Socket()) {
                        socket.connect(new InetSocketAddress(server.getString("address"), server.getInt("port")),
                                payload.getInt("timeout") * 1000);
                    }
                    data.put("delay", (System.nanoTime() - start) / 1000000);
                    break;
                }
                default:
                    throw new IllegalArgumentException("unknown method");
            }
            return new JSONObject().put("success", true).put("data", data).toString();
        } catch (Exception e) {
            return "{\"success\":false}";
        }
    }

    /** The core resets its DNS resolver; the stand-in has none. */
    public static void resetDNS() {
    }

    private static JSONObject vless(String link) throws Exception {
        URI uri = new URI(link);
        if (!"vless".equals(uri.getScheme()) || uri.getUserInfo() == null || uri.getHost() == null || uri.getPort() < 0) {
            throw new IllegalArgumentException("not a vless link");
        }
        Map<String, String> query = new HashMap<>();
        if (uri.getRawQuery() != null) {
            for (String pair : uri.getRawQuery().split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        JSONObject user = new JSONObject().put("id", uri.getUserInfo())
                .put("encryption", query.getOrDefault("encryption", "none"))
                .put("flow", query.getOrDefault("flow", ""));
        JSONObject server = new JSONObject().put("address", uri.getHost()).put("port", uri.getPort())
                .put("users", new JSONArray().put(user));
        return new JSONObject().put("protocol", "vless")
                .put("settings", new JSONObject().put("vnext", new JSONArray().put(server)))
                .put("streamSettings", new JSONObject()
                        .put("network", query.getOrDefault("type", "tcp"))
                        .put("security", query.getOrDefault("security", "none")));
    }
}
