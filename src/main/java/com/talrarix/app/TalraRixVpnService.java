/*
 * Runs the VPN as a foreground service that turns a link into an xray config, starts the xray core
 * through libXray on a TUN descriptor, and follows the underlying network. Callers publish a
 * TunnelSession in the static activeSession and start the service; onStartCommand adopts it, or on
 * a system start rebuilds one from last-server.json, goes foreground and queues setup on the
 * single worker thread with a new generation number. restartTunnel and onDestroy also increment
 * generation before queuing their own worker tasks. buildConfigFromLink, callLibXray and
 * convertShareLink form the config path, while startXray, stopXray and teardown manage the core,
 * the DNS reset and the TUN descriptors.
 */
package com.talrarix.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Base64;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import libXray.LibXray;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.Charsets;
import unnamed.Checks;
import unnamed.Codec;
import unnamed.ConfigException;
import unnamed.Elements;
import unnamed.Equality;
import unnamed.ErrorCallback;
import unnamed.ErrorListener;
import unnamed.Failure;
import unnamed.FileUtils;
import unnamed.GenerationTask;
import unnamed.IteratorUtils;
import unnamed.LinkTools;
import unnamed.MapUtils;
import unnamed.NamedValue;
import unnamed.Registry;
import unnamed.ServiceTask;
import unnamed.StringSets;
import unnamed.StringUtils;
import unnamed.TunnelSession;
import unnamed.UnitValue;
import unnamed.UnderlyingNetworkCallback;

public final class TalraRixVpnService extends VpnService {

    /**
     * Only these keys may appear in the balancer object of a balancer link; hasOnlyKeys enforces
     * this before the object is copied into routing.
     */
    public static final Set<String> BALANCER_KEYS = StringSets.of(new String[]{
            "tag", "selector", "strategy", "fallbackTag"});

    /**
     * Allowed field names for each optional observatory section; each key is also the section name
     * looked up in the decoded link JSON.
     */
    public static final Map<String, Set<String>> OBSERVATORY_FIELDS = MapUtils.of(new NamedValue[]{
            new NamedValue("observatory",
                    StringSets.of(new String[]{"subjectSelector", "probeUrl", "probeURL", "probeInterval", "enableConcurrency"})),
            new NamedValue("burstObservatory",
                    StringSets.of(new String[]{"subjectSelector", "pingConfig"}))});

    /**
     * Allowed keys inside a pingConfig; connectivity is accepted here but then removed by
     * validateObservatory.
     */
    public static final Set<String> PING_CONFIG_FIELDS = StringSets.of(new String[]{
            "destination", "connectivity", "interval", "sampling", "timeout", "httpMethod"});

    /**
     * Marks a balancer link; the rest of the link is URL-safe Base64 of a JSON object.
     */
    private static final String LINK_PREFIX = "talrarix-balancer://";

    /**
     * Reserved tag prefix; selectors that could match tags with this prefix are refused.
     */
    private static final String LINK_PREFIX_SCHEME_PART = "talrarix-";

    /**
     * Single thread, so tasks queued by onStartCommand, restartTunnel and onDestroy run one at a
     * time in the order they were queued.
     */
    public static final ExecutorService worker = Executors.newSingleThreadExecutor();

    /**
     * Runs revocation handling and the delayed network update on the main thread.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static final Registry registry = new Registry(6);

    /**
     * Instance that last adopted a session in onStartCommand; onDestroy clears it only when called
     * on that same instance.
     */
    public static TalraRixVpnService runningInstance;

    /**
     * Session published for the service to adopt; volatile so a write on one thread is seen by the
     * others.
     */
    public static volatile TunnelSession activeSession;

    public static volatile TalraRixVpnService activeService;

    public static boolean pendingStart;

    /**
     * Cleared by restartTunnel and when the running instance is destroyed.
     */
    public static volatile boolean connected;

    public static volatile Long connectedAt;

    /**
     * Known networks with a flag each; insertion order decides which one updateUnderlyingNetwork
     * picks. Cleared by stopNetworkMonitoring.
     */
    public final LinkedHashMap<Network, Boolean> networkStates = new LinkedHashMap<>();

    /**
     * Posted 1.5 s after each switch from one underlying network to another; removed when
     * monitoring stops.
     */
    public final ServiceTask updateNetworkTask = new ServiceTask(this, 4);

    /**
     * Session this instance adopted; compared by identity so a repeated start with the same
     * session object is ignored.
     */
    public TunnelSession currentSession;

    /**
     * TUN interface owned by this service; teardown closes it and nulls the field.
     */
    public ParcelFileDescriptor tunInterface;

    /**
     * Duplicate of the TUN descriptor handed to xray; replaced on each startXray and closed by
     * stopXray.
     */
    public ParcelFileDescriptor xrayTunFd;

    /**
     * Set just before runXray and cleared by stopXray; teardown calls stopXray only while it is
     * set.
     */
    public boolean coreStarted;

    /**
     * When set, teardown calls LibXray.resetDNS and then clears the flag.
     */
    public boolean dnsNeedsReset;

    /**
     * Set by restartTunnel and cleared when a new session is adopted; while set, a running
     * instance without a session goes on to stop itself in onStartCommand.
     */
    public boolean failed;

    public Network underlyingNetwork;

    public UnderlyingNetworkCallback networkCallback;

    public JSONObject currentConfig;

    public static volatile String stopReason = "app";

    /**
     * Incremented for each adopted session, restart and destroy; each GenerationTask receives the
     * value current when it was queued.
     */
    public volatile int generation;

    public String pendingError;

    /**
     * Builds xray config from a link.
     *
     * <p>Supports two formats:
     * <ul>
     *   <li>Single share link — wrapped into one outbound, no balancer</li>
     *   <li>TalraRix balancer link ({@code talrarix-balancer://...}) — full multi-server config
     *   whose links must be {@code vless://} links</li>
     * </ul>
     */
    public static JSONObject buildConfigFromLink(String link) throws JSONException, ConfigException {
        // A link without the balancer prefix is treated as one share link: the config holds just
        // its single outbound, with no tag, routing or inbounds.
        if (!StringUtils.startsWith(link, LINK_PREFIX, false)) {
            return new JSONObject()
                    .put("outbounds", new JSONArray().put(convertShareLink(link)));
        }

        // Requirement failures and JSON errors inside this block, such as missing "links" or
        // "balancer" objects or a non-string tag, are all turned into ConfigException, so callers
        // handle one error type.
        try {
            String encoded = StringUtils.startsWith(link, LINK_PREFIX, false)
                    ? link.substring(LINK_PREFIX.length())
                    : link;
            // URL-safe Base64 uses '-' and '_' in place of '+' and '/'; the decoded UTF-8 text
            // must parse as a JSON object.
            byte[] raw = Base64.decode(encoded, Base64.URL_SAFE);
            String json = new String(raw, Charsets.UTF_8);
            JSONObject parsed = new JSONObject(json);
            JSONObject links = parsed.getJSONObject("links");
            JSONObject balancer = parsed.getJSONObject("balancer");
            String balancerTag = balancer.getString("tag");
            // At least one link and a non-empty balancer tag are required.
            if (!(links.length() > 0 && balancerTag.length() > 0)) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            // Unknown keys in the balancer object are refused because the object is copied
            // unchanged into routing.balancers.
            if (!hasOnlyKeys(balancer, BALANCER_KEYS)) {
                throw new IllegalArgumentException("Failed requirement.");
            }

            // selector must be an array; getJSONArray throws JSONException otherwise, which ends
            // as ConfigException.
            JSONArray selectors = balancer.getJSONArray("selector");
            // Selectors must not reach reserved "talrarix-" tags such as the "talrarix-tun" inbound.
            rejectReservedSelectors(selectors);

            JSONArray outbounds = new JSONArray();
            Iterator<String> linksIter = links.keys();
            // Tags are sorted so the order of outbounds does not depend on key order in the JSON.
            // Example: links {"b": ..., "a": ...} yield outbounds tagged "a" then "b".
            ArrayList<String> sortedTags = new ArrayList<>();
            for (Iterator it = IteratorUtils.asIterable(linksIter).iterator(); it.hasNext();) {
                sortedTags.add((String) it.next());
            }
            if (sortedTags.size() > 1) {
                Collections.sort(sortedTags);
            }
            for (String tag : sortedTags) {
                String shareLink = links.getString(tag);
                if (!(tag.length() > 0 && StringUtils.startsWith(shareLink, "vless://", false)
                        && LinkTools.isSupported(shareLink))) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
                JSONObject outbound = convertShareLink(shareLink).put("tag", tag);
                outbounds.put(outbound);
            }

            JSONArray balancers = new JSONArray().put(balancer);

            // All traffic from the "talrarix-tun" inbound is routed through the balancer.
            JSONObject rule = new JSONObject()
                    .put("type", "field")
                    .put("inboundTag", new JSONArray().put("talrarix-tun"))
                    .put("balancerTag", balancerTag);

            JSONArray rules = new JSONArray().put(rule);

            JSONObject config = new JSONObject()
                    .put("outbounds", outbounds)
                    .put("routing", new JSONObject()
                            .put("balancers", balancers)
                            .put("rules", rules));

            // Only sections named in OBSERVATORY_FIELDS are copied, after validation; any other
            // top-level key of the decoded JSON is ignored.
            for (Map.Entry<String, Set<String>> entry : OBSERVATORY_FIELDS.entrySet()) {
                String key = entry.getKey();
                Set<String> fields = entry.getValue();
                JSONObject section = parsed.optJSONObject(key);
                if (section != null) {
                    validateObservatory(section, fields);
                    config.put(key, section);
                }
            }

            return config;
        } catch (IllegalArgumentException e) {
            throw new ConfigException();
        } catch (JSONException e) {
            throw new ConfigException();
        }
    }

    /**
     * Checks the group has only keys whose string names are in the given set.
     */
    public static boolean hasOnlyKeys(JSONObject group, Set<String> validKeys) {
        // Stops at the first key outside validKeys; an object with no keys passes.
        Iterator<String> keys = group.keys();
        for (Iterator it = IteratorUtils.asIterable(keys).iterator(); it.hasNext();) {
            String key = (String) it.next();
            if (!validKeys.contains(key)) return false;
        }
        return true;
    }

    /**
     * Calls a libXray method via invoke and returns the data object.
     *
     * @throws ConfigException if the call returns success=false
     */
    public static JSONObject callLibXray(String method, JSONObject payload) throws JSONException, ConfigException {
        // The request is an envelope of apiVersion 3, method name and payload, sent as a string to
        // LibXray.invoke, whose reply is parsed as a JSON object.
        JSONObject envelope = new JSONObject()
                .put("apiVersion", 3)
                .put("method", method)
                .put("payload", payload);
        JSONObject response = new JSONObject(LibXray.invoke(envelope.toString()));
        // A missing success field counts as false; a missing or non-object data field yields an
        // empty object instead of null.
        if (!response.optBoolean("success")) {
            throw new ConfigException();
        }
        JSONObject data = response.optJSONObject("data");
        return data != null ? data : new JSONObject();
    }

    /**
     * Parses a single share link into an Xray outbound using libXray.
     *
     * @throws ConfigException if the link does not yield exactly one outbound
     */
    public static JSONObject convertShareLink(String link) throws JSONException, ConfigException {
        JSONObject data = callLibXray("convertShareLinksToXrayJson",
                new JSONObject().put("text", link));
        JSONArray outbounds = data.optJSONArray("outbounds");
        // A link that expands to zero or several outbounds, or whose single entry is not an
        // object, is refused.
        if (outbounds == null || outbounds.length() != 1) {
            throw new ConfigException();
        }
        JSONObject outbound = outbounds.optJSONObject(0);
        if (outbound == null) throw new ConfigException();
        return outbound;
    }

    /**
     * Checks observatory/burstObservatory JSON field names,
     * subjectSelector entries, pingConfig keys,
     * and removes connectivity from pingConfig.
     */
    public static void validateObservatory(JSONObject section, Set<String> validFields) throws JSONException {
        if (!hasOnlyKeys(section, validFields)) {
            Checks.fail("Failed requirement.");
            return;
        }

        // subjectSelector entries get the same reserved-prefix check as balancer selectors.
        if (section.has("subjectSelector")) {
            JSONArray selectors = section.getJSONArray("subjectSelector");
            rejectReservedSelectors(selectors);
        }

        if (section.has("pingConfig")) {
            JSONObject pingConfig = section.getJSONObject("pingConfig");
            if (hasOnlyKeys(pingConfig, PING_CONFIG_FIELDS)) {
                // connectivity is accepted in the input but dropped, so it does not reach the xray
                // config.
                pingConfig.remove("connectivity");
            } else {
                Checks.fail("Failed requirement.");
            }
        }
    }

    /**
     * Rejects any selector that is not a string or that could match the
     * reserved {@code "talrarix-"} tags, i.e. one that starts with
     * {@code "talrarix-"} or is a prefix of it.
     */
    public static void rejectReservedSelectors(JSONArray selectors) throws JSONException {
        // Example: "talrarix-tun" fails because it starts with "talrarix-". "talra" and "" fail because
        // they are prefixes of "talrarix-". "proxy" passes. Any non-string entry fails.
        int i = 0;
        // Entries are checked in order and the loop stops at the first rejected one; an empty
        // array passes.
        int size = selectors.length();
        while (i < size) {
            Object item = selectors.get(i);
            if (item instanceof String) {
                String str = (String) item;
                if (!StringUtils.startsWith(str, LINK_PREFIX_SCHEME_PART, false)) {
                    if (!StringUtils.startsWith(LINK_PREFIX_SCHEME_PART, str, false)) {
                        i++;
                        continue;
                    }
                }
            }
            Checks.fail("Failed requirement.");
            return;
        }
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // A start carrying the system's VpnService action, with no published session and no
        // running instance, restores the last server from last-server.json in no-backup storage.
        boolean isSystemStart = activeSession == null
                && Equality.areEqual(intent != null ? intent.getAction() : null, "android.net.VpnService")
                && runningInstance == null;

        if (isSystemStart) {
            Object result;
            try {
                File file = new File(getNoBackupFilesDir(), "last-server.json");
                byte[] raw = FileUtils.readBytes(file);
                // The file may be stored encrypted or plain: if Codec returns null, the raw bytes
                // are parsed as they are.
                byte[] decrypted = Codec.INSTANCE.decrypt(raw);
                if (decrypted == null) {
                    decrypted = raw;
                }
                String json = new String(decrypted, Charsets.UTF_8);
                JSONObject data = new JSONObject(json);
                String link = data.getString("link");
                if (!LinkTools.isSupported(link)) {
                    result = null;
                } else {
                    String options = data.optString("options");
                    // An empty or missing options string becomes null.
                    String opts = options.length() == 0 ? null : options;
                    result = new NamedValue(link, opts);
                }
            } catch (Throwable e) {
                // Any read, decrypt or parse error, like an unsupported link, leaves activeSession
                // null, so the code below stops the service.
                result = new Failure(e);
            }
            NamedValue dataObj = result instanceof Failure ? null : (NamedValue) result;
            if (dataObj != null) {
                activeSession = new TunnelSession((String) dataObj.first, (String) dataObj.second, new ErrorCallback(14));
            } else {
                activeSession = null;
            }
        }

        TunnelSession session = activeSession;
        // Without a session, a running instance that has not failed keeps running; otherwise the
        // service still calls startForeground before stopping, since a service started as a
        // foreground service is expected to do so.
        if (session == null) {
            if (runningInstance == this && !failed) {
                return START_NOT_STICKY;
            }
            try {
                startForeground(NOTIFICATION_ID, buildNotification());
            } catch (Exception e) {
            }
            stopSelfResult(startId);
            return START_NOT_STICKY;
        }

        // The same session object already adopted means a duplicate start, which is ignored.
        if (currentSession == session) {
            return START_NOT_STICKY;
        }

        runningInstance = this;
        currentSession = session;
        failed = false;

        try {
            // If going foreground fails, the session is withdrawn, its listener gets
            // "vpn_restricted" and the restart path runs.
            startForeground(NOTIFICATION_ID, buildNotification());
        } catch (Exception e) {
            activeSession = null;
            session.listener.onError("vpn_restricted");
            restartTunnel(new ErrorCallback(15));
            return START_NOT_STICKY;
        }

        // A new generation is taken for this session and setup runs on the worker thread, off the
        // main thread.
        int gen = ++generation;
        worker.execute(new GenerationTask(gen, this, session));
        // Every path here returns START_NOT_STICKY, so the system does not recreate the service
        // after it is killed.
        return START_NOT_STICKY;
    }

    @Override
    public final void onRevoke() {
        // Handling is posted to the main thread rather than run inline.
        mainHandler.post(new ServiceTask(this, 3));
    }

    @Override
    public final void onDestroy() {
        // Only the running instance clears the shared state; if its session is still the published
        // one, the session is withdrawn and its listener gets "vpn_permission".
        if (runningInstance == this) {
            TunnelSession session = currentSession;
            if (session != null && activeSession == session) {
                activeSession = null;
                session.listener.onError("vpn_permission");
            }
            runningInstance = null;
            connected = false;
        }
        currentSession = null;
        stopNetworkMonitoring();
        // Monitoring is stopped and generation bumped here on the main thread; the rest of the
        // cleanup is queued on the worker after any tasks queued earlier.
        generation++;
        worker.execute(new ServiceTask(this, 2));
        super.onDestroy();
    }

    /**
     * Marks the service as failed, stops network monitoring and hands the
     * listener to the worker thread under a new generation.
     */
    public final void restartTunnel(ErrorListener handler) {
        // The generation is taken first so the queued task carries the new number; failed is set
        // so that later starts without a session do not treat this instance as healthy.
        int gen = ++generation;
        stopNetworkMonitoring();
        failed = true;
        connected = false;

        worker.execute(new GenerationTask(gen, 2, this, handler));
    }

    /**
     * Completes the config with logging, a default inbound and the TUN
     * descriptor, then starts the xray core and checks that it is running.
     */
    public final void startXray(JSONObject config, ParcelFileDescriptor tunFd)
            throws IOException, JSONException, ConfigException {
        // Logging is fixed at warning level with access logs off, replacing any log section
        // already in the config.
        config.put("log", new JSONObject().put("loglevel", "warning").put("access", "none"));

        // An existing inbounds section is kept; configs from buildConfigFromLink have none, so
        // LinkTools supplies the default inbound.
        if (!config.has("inbounds")) {
            config.put("inbounds", new JSONArray().put(LinkTools.defaultInbound()));
        }

        // xray gets its own duplicate of tunFd, passed by number in env; for example, a duplicate
        // with fd 57 yields {"xray.tun.fd": "57"}. Any earlier duplicate is closed first, and
        // closing the duplicate leaves tunFd open.
        ParcelFileDescriptor dup = tunFd.dup();
        ParcelFileDescriptor prev = xrayTunFd;
        if (prev != null) {
            try {
                prev.close();
            } catch (Throwable e) {}
        }
        xrayTunFd = dup;
        config.put("env", new JSONObject().put("xray.tun.fd", String.valueOf(dup.getFd())));
        // coreStarted is set before runXray, so teardown still calls stopXray if runXray or the
        // state check throws.
        coreStarted = true;
        currentConfig = config;

        callLibXray("runXray", new JSONObject().put("xrayJson", config.toString()));
        // A successful runXray is not enough: getXrayState must also report running, otherwise
        // ConfigException is thrown.
        boolean isRunning = callLibXray("getXrayState", new JSONObject())
                .optBoolean("running");
        if (!isRunning) {
            throw new ConfigException();
        }
    }

    /**
     * Stops the xray core and closes its TUN descriptor. Returns true if the
     * stop completed cleanly.
     */
    public final boolean stopXray() {
        Object result;
        try {
            // A failing stop call is recorded instead of thrown, so the descriptor is closed and
            // coreStarted cleared either way.
            result = callLibXray("stopXray", new JSONObject());
        } catch (Throwable e) {
            result = new Failure(e);
        }
        boolean success = !(result instanceof Failure);
        coreStarted = false;

        ParcelFileDescriptor tun = xrayTunFd;
        if (tun != null) {
            try {
                tun.close();
            } catch (Throwable e) {
            }
        }
        xrayTunFd = null;
        return success;
    }

    /**
     * Uses the first network marked true, else the first known network, as
     * the VPN's underlying network.
     */
    public final void updateUnderlyingNetwork() {
        // Does nothing unless network monitoring is active.
        if (networkCallback == null) return;

        Map.Entry<Network, Boolean> best = null;
        Iterator<Map.Entry<Network, Boolean>> it = this.networkStates.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Network, Boolean> entry = it.next();
            if (!entry.getValue().booleanValue()) {
                continue;
            }
            best = entry;
            break;
        }
        // Example: states {A=false, B=true} pick B; {A=false, C=false} pick A; an empty map gives
        // null, which clears the VPN's own underlying network choice so the system uses its
        // default network.
        Network network = best != null ? best.getKey() : null;
        if (network == null) {
            Set<Network> keys = this.networkStates.keySet();
            network = (Network) Elements.firstOrNull(keys);
        }

        // An unchanged choice makes no system call and schedules nothing.
        if (Equality.areEqual(network, this.underlyingNetwork)) {
            return;
        }

        Network prev = this.underlyingNetwork;
        this.underlyingNetwork = network;
        try {
            setUnderlyingNetworks(network != null ? new Network[]{network} : null);
        } catch (Throwable e) {
        }

        // Only a switch from one network to another, not a first choice or a loss, schedules
        // updateNetworkTask after 1.5 s; the earlier pending run is removed so at most one is
        // queued.
        if (prev != null && network != null) {
            mainHandler.removeCallbacks(this.updateNetworkTask);
            mainHandler.postDelayed(this.updateNetworkTask, 1500L);
        }
    }

    /**
     * Stops the core, resets DNS if needed and closes the TUN interface.
     * Returns true if every step succeeded.
     */
    public final boolean teardown() {
        boolean coreStopped;
        boolean dnsWasReset;
        Object taskUnit = UnitValue.INSTANCE;

        // coreStopped is false only when the core was started and stopXray reported a failure.
        if (!(coreStarted && !stopXray())) {
            coreStopped = true;
        } else {
            coreStopped = false;
        }

        // A reset error is caught and counted as failure; the flag is cleared in both cases.
        if (dnsNeedsReset) {
            Object unitResult = null;
            try {
                LibXray.resetDNS();
                unitResult = taskUnit;
            } catch (Throwable e) {
                unitResult = new Failure(e);
            }
            dnsWasReset = !(unitResult instanceof Failure);
        } else {
            dnsWasReset = true;
        }
        dnsNeedsReset = false;

        currentConfig = null;

        if (activeService == this) {
            activeService = null;
        }

        // The TUN interface is closed even if earlier steps failed; a close error is recorded by
        // replacing taskUnit with a Failure.
        try {
            ParcelFileDescriptor iface = tunInterface;
            if (iface != null) {
                iface.close();
            }
        } catch (Throwable e) {
            taskUnit = new Failure(e);
        }
        boolean failedClose = taskUnit instanceof Failure;
        tunInterface = null;

        return (coreStopped && dnsWasReset && !failedClose);
    }

    /**
     * Removes the pending network update, then, if a callback is registered, unregisters it and
     * forgets all network state. networkCallback is nulled first, which turns later
     * updateUnderlyingNetwork calls into no-ops; with no callback registered, the network state is
     * left as it is.
     */
    public final void stopNetworkMonitoring() {
        mainHandler.removeCallbacks(this.updateNetworkTask);
        UnderlyingNetworkCallback cb = this.networkCallback;
        if (cb == null) return;
        this.networkCallback = null;

        try {
            ConnectivityManager cm = getSystemService(ConnectivityManager.class);
            if (cm != null) {
                cm.unregisterNetworkCallback(cb);
            }
        } catch (Throwable e) {
        }
        this.networkStates.clear();
        this.underlyingNetwork = null;
    }

    /**
     * Builds the ongoing foreground notification. From API 26 the low-importance channel is
     * created on every call, which Android allows for an existing channel, and tapping the
     * notification opens MainActivity through an immutable PendingIntent.
     */
    public final Notification buildNotification() {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            NotificationChannel channel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
            manager.createNotificationChannel(channel);
            builder = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }

        Intent intent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        return builder.setContentTitle(NOTIFICATION_TITLE)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .build();
    }

    /**
     * The same ID is used by both startForeground calls in onStartCommand.
     */
    private static final int NOTIFICATION_ID = 303;

    private static final String NOTIFICATION_CHANNEL_ID = "talrarix_vpn";

    private static final String NOTIFICATION_CHANNEL_NAME = "TalraRix VPN";

    private static final String NOTIFICATION_TITLE = "TalraRix VPN";
}
