package com.intrepid.vpn;

import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;
import app.vpn.TunnelService;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

/**
 * The README's example, playing the Dart side: it starts MainActivity under Robolectric, listens to the
 * plug-in's event channels, sends each input line "channel method json-arguments" as a method call and
 * prints each reply, error or notImplemented and every event. Input: the file named by the first
 * argument, or stdin when it is "-" or missing. As the system does, it shows a network with TRANSPORT_VPN
 * while the backend runs a tunnel. Not a test: surefire's name patterns leave it out.
 */
public class DartSide {
    static final String[] EVENT_CHANNELS = {
        "ralrolix.group.wireguard_flutter_plus/wgstage", "ralrolix.group.wireguard_flutter_plus/traffic"
    };
    static final long REPLY_TIMEOUT_MS = 10_000;
    static final long FINAL_WAIT_MS = 2_000;
    static final int VPN_NETWORK_ID = 100;
    static Network vpnNetwork;

    public static void main(String[] args) {
        // A system property, because Robolectric loads Play in a class loader of its own.
        System.setProperty("dartside.input", args.length > 0 ? args[0] : "-");
        org.junit.runner.Result result = new JUnitCore().run(Play.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Play {
        @Test
        public void play() throws Exception {
            // The host counts the VPN consent as given: nobody is there to answer the system's consent screen.
            ShadowVpnService.setPrepareResult(null);
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            DartExecutor dart = activity.getFlutterEngine().getDartExecutor();
            for (String channel : EVENT_CHANNELS) {
                dart.setDartMessageHandler(channel, (message, reply) -> print(event(channel, message)));
                dart.sendFromDart(channel, new MethodCall("listen", null), reply -> { });
            }
            String name = System.getProperty("dartside.input");
            try (BufferedReader in = new BufferedReader(
                    "-".equals(name) ? new InputStreamReader(System.in) : new FileReader(name))) {
                for (String line; (line = in.readLine()) != null; ) {
                    line = line.trim();
                    if (line.isEmpty() || line.startsWith("#")) continue;
                    String[] parts = line.split("\\s+", 3);
                    String channel = parts[0];
                    String method = parts.length > 1 ? parts[1] : "";
                    Object arguments = parts.length > 2 ? fromJson(new JSONTokener(parts[2]).nextValue()) : null;
                    print("> " + line);
                    AtomicBoolean answered = new AtomicBoolean();
                    dart.sendFromDart(channel, new MethodCall(method, arguments), reply -> {
                        print(answer(channel, method, reply));
                        answered.set(true);
                    });
                    long end = System.currentTimeMillis() + REPLY_TIMEOUT_MS;
                    while (!answered.get() && System.currentTimeMillis() < end) pump();
                    if (!answered.get()) print("noReply " + channel + " " + method);
                }
            }
            long end = System.currentTimeMillis() + FINAL_WAIT_MS;
            while (System.currentTimeMillis() < end) pump();
        }
    }

    // Runs the main looper's due work, keeping its clock in step with real time.
    static void pump() throws InterruptedException {
        Thread.sleep(10);
        showVpnNetwork();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    // The host's part: the system shows a network with TRANSPORT_VPN while the backend runs a tunnel.
    static void showVpnNetwork() {
        N4.e_2 backend = TunnelService.activeBackend;
        boolean running = backend != null && !backend.getRunningTunnelNames().isEmpty();
        if (running == (vpnNetwork != null)) return;
        if (running) {
            vpnNetwork = DartHarness.addNetwork(VPN_NETWORK_ID, NetworkCapabilities.TRANSPORT_VPN, null);
        } else {
            ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
            shadowOf(cm).removeNetwork(vpnNetwork);
            vpnNetwork = null;
        }
    }

    static synchronized void print(String text) {
        System.out.println(text);
        System.out.flush();
    }

    // The envelope: [result] for success, [code, message, details] for an error, null for notImplemented.
    static String answer(String channel, String method, Object reply) {
        String head = channel + " " + method;
        if (reply == null) return "notImplemented " + head;
        List<?> envelope = (List<?>) reply;
        if (envelope.size() == 1) return "reply " + head + " " + json(envelope.get(0));
        return "error " + head + " " + envelope.get(0) + " " + json(envelope.get(1)) + " " + json(envelope.get(2));
    }

    static String event(String channel, Object message) {
        if (message == null) return "endOfStream " + channel;
        List<?> envelope = (List<?>) message;
        if (envelope.size() == 1) return "event " + channel + " " + json(envelope.get(0));
        return "eventError " + channel + " " + envelope.get(0) + " " + json(envelope.get(1)) + " " + json(envelope.get(2));
    }

    static String json(Object value) {
        if (value == null) return "null";
        if (value instanceof String) return JSONObject.quote((String) value);
        return String.valueOf(JSONObject.wrap(value));
    }

    // JSON as Flutter's codec hands it over: maps, lists, strings, numbers, booleans and null.
    static Object fromJson(Object value) throws Exception {
        if (value == JSONObject.NULL) return null;
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(object.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) list.add(fromJson(array.get(i)));
            return list;
        }
        return value;
    }
}
