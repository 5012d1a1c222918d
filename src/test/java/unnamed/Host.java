/*
 * call dispatches a call, then loops on pump until Reply gets its text. pump is where the service
 * starts, stops and activity launches that the app asked for take effect. arguments turns JSON
 * text into channel argument objects.
 */
package unnamed;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.talrarix.app.MainActivity;
import com.talrarix.app.TalraRixVpnService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVpnService;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the UI runtime's and Android's part around MainActivity under Robolectric: passes channel
 * calls through BaseActivity, starts and destroys the VPN service when the app asks, and answers
 * the VPN permission dialog with OK.
 */
public final class Host {
    /**
     * prepare returns this intent until the dialog has been answered, so at first the app sees
     * permission as missing.
     */
    public static final Intent PERMISSION_DIALOG =
            new Intent().setClassName("com.android.vpndialogs", "com.android.vpndialogs.ConfirmDialog");

    public final MainActivity activity;
    /** Each other activity the app started: action and data. */
    public final List<String> started = new ArrayList<>();
    public ServiceController<TalraRixVpnService> service;
    private int startId;

    public Host() {
        // Service statics are reset so that one test's session or running instance cannot leak
        // into the next.
        TalraRixVpnService.activeSession = null;
        TalraRixVpnService.runningInstance = null;
        TalraRixVpnService.connected = false;
        TalraRixVpnService.stopReason = "app";
        AndroidKeyStoreProvider.install();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "5f2b9c01d4e3a786");
        ShadowVpnService.setPrepareResult(PERMISSION_DIALOG);
        // setup takes the activity through its startup callbacks; pump then idles the main looper,
        // which runs what onCreate posted, such as DeferredTask.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        pump();
    }

    /** Sends one channel call and waits for its reply, doing Android's part meanwhile. */
    public String call(String channel, String method, Object arguments) throws InterruptedException {
        Reply reply = new Reply();
        // The reply may be filled later by a main-thread post, so it is awaited rather than read
        // at once.
        activity.dispatchChannelCall(channel, new ChannelCall(method, arguments), reply);
        return await(reply);
    }

    public String await(Reply reply) throws InterruptedException {
        // A reply that never comes within the wait reads as "no reply", so the test fails on the
        // text instead of hanging.
        return await(() -> reply.text != null) ? reply.text : "no reply";
    }

    /** Does Android's part until condition holds; false if it does not within 20 seconds. */
    public boolean await(BooleanSupplier condition) throws InterruptedException {
        for (long deadline = System.currentTimeMillis() + 20000; System.currentTimeMillis() < deadline;) {
            pump();
            if (condition.getAsBoolean()) {
                return true;
            }
            // The pause lets work on other threads make progress between pumps.
            Thread.sleep(5);
        }
        return false;
    }

    /** Runs the main looper and does what the app asked of Android since the last time. */
    public void pump() {
        // The first idle runs posted work, such as replies, so the requests that work makes are
        // visible below.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(activity.getApplication()).getNextStartedService()) != null;) {
            startService(intent);
        }
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null;) {
            // Clearing the prepare result first means the app's next prepare call reports
            // permission as granted; then RESULT_OK arrives as the dialog's answer.
            if (intent.filterEquals(PERMISSION_DIALOG)) {
                ShadowVpnService.setPrepareResult(null);
                shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null);
            } else {
                started.add(intent.getAction() + " " + intent.getData());
            }
        }
        // A service that called stopSelf is destroyed as Android would do it, and the next start
        // builds a new one.
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
        }
        // A second idle runs whatever the service start, the activity result or the destroy just
        // posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the service as Android does: created on the first start, then given each start. */
    public TalraRixVpnService startService(Intent intent) {
        if (service == null) {
            service = Robolectric.buildService(TalraRixVpnService.class, intent).create();
        }
        service.withIntent(intent).startCommand(0, ++startId);
        return service.get();
    }

    /** What the UI side sends for a JSON text: maps, lists, Integers; a lone string is base64 bytes. */
    public static Object arguments(String json) throws Exception {
        Object value = new JSONTokener(json).nextValue();
        // Example: the JSON text "AQI=", quotes included, becomes the bytes 1, 2; the text
        // {"a":[1]} becomes a map holding a list that holds Integer 1.
        return value instanceof String ? Base64.getDecoder().decode((String) value) : plain(value);
    }

    private static Object plain(Object value) throws Exception {
        if (value instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> it = ((JSONObject) value).keys(); it.hasNext();) {
                String key = it.next();
                map.put(key, plain(((JSONObject) value).get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                list.add(plain(((JSONArray) value).get(i)));
            }
            return list;
        }
        // JSONObject.NULL becomes plain null.
        if (value == JSONObject.NULL) {
            return null;
        }
        // Integers and Longs are narrowed with intValue, which keeps the low 32 bits; doubles,
        // strings and booleans pass through unchanged.
        return value instanceof Integer || value instanceof Long ? ((Number) value).intValue() : value;
    }

    /** One call's reply as the start command prints it. */
    public static final class Reply implements ChannelResult {
        public String text;

        @Override
        public void success(Object value) {
            // Byte arrays print as base64, and anything else prints as string concatenation shows
            // it, so null reads "success null".
            text = "success " + (value instanceof byte[] ? Base64.getEncoder().encodeToString((byte[]) value) : value);
        }

        @Override
        public void error(String code, String message, Object details) {
            // The message follows the code only when present, and details are dropped; for
            // example, "error arguments".
            text = "error " + code + (message != null ? " " + message : "");
        }

        @Override
        public void notImplemented() {
            text = "notImplemented";
        }
    }
}
