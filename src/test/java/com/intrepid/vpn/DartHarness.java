package com.intrepid.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.TransportInfo;
import android.os.Looper;
import androidx.core.content.FileProvider;
import app.vpn.TunnelService;
import app.vpn.VpnStateHandler;
import app.vpn3.AutoVpnManager;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.JobKt;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Plays the Dart side as DartSide does: MainActivity created by Robolectric, calls and event listens sent through
 * the Flutter stand-in's messenger, the backend stand-in in place of the device.
 */
abstract class DartHarness {
    static final String WG = "ralrolix.group.wireguard_flutter_plus/wgcontrol";
    static final String STAGE = "ralrolix.group.wireguard_flutter_plus/wgstage";
    static final String TRAFFIC = "ralrolix.group.wireguard_flutter_plus/traffic";
    static final String APP = "com.intrepid.vpn/app";
    static final String CONFIG = "[Interface]\nPrivateKey = 4tO8mZ5fKhJ8QZoOqXWSlMBI4Iox1nw2sifGyuXXBC0=\n"
            + "Address = 10.8.0.2/32\nDNS = 10.8.0.1\n\n[Peer]\nPublicKey = wP2ZTHUVS0yrs/nYKvkZLTyAGIxorke4ByTuLTXggyQ=\n"
            + "AllowedIPs = 0.0.0.0/0\nEndpoint = 127.0.0.1:51820";

    ActivityController<MainActivity> controller;
    MainActivity activity;
    Application app;
    DartExecutor dart;
    final List<Object> stage = new CopyOnWriteArrayList<>();

    @Before
    public void launch() {
        resetStatics();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        app = activity.getApplication();
        // What AutoVpnManager.initialize does once per process, for this test's application.
        TunnelService.statusEmitter = new VpnStateHandler(app, 1);
        dart = activity.getFlutterEngine().getDartExecutor();
        listen(STAGE, stage);
        // The state restored at attach (100 ms later) goes out before the test acts, so it can't overwrite it.
        waitFor(() -> TunnelService.instance.getBackendDeferred().isCompleted());
        long settled = System.currentTimeMillis() + 100;
        waitFor(() -> System.currentTimeMillis() > settled);
        stage.clear();
    }

    @After
    public void finish() {
        // A start still running would hold the plug-in's lock for good once the main looper is dropped.
        waitFor(() -> !TunnelService.Companion.getStateMutex().isLocked());
        Job pluginJobs = JobKt.getJob(TunnelService.instance.getScope().getCoroutineContext());
        controller.pause().stop().destroy();
        // A statistics tick still running, even a cancelled one, would post its figures to the next test's plug-in.
        pluginJobs.cancel(null);
        waitFor(pluginJobs::isCompleted);
        AutoVpnManager.INSTANCE.unregisterNetworkCallback(app);
        AutoVpnManager.INSTANCE.unregisterPendingIntentCallback(app);
        resetStatics();
    }

    private static void resetStatics() {
        Job job = AutoVpnManager.evaluationJob;
        if (job != null) job.cancel(null);
        AutoVpnManager.manualDisconnect = false;
        AutoVpnManager.internalRestart = false;
        AutoVpnManager.evaluationPending = false;
        TunnelService.connectionState = "no_connection";
        TunnelService.activeBackend = null;
        TunnelService.lastTrafficTime = 0L;
        TunnelService.tunnelLive = false;
        TunnelService.Companion.setTunnelActive(false);
        TunnelService.Companion.resetTrafficRates(null);
        N4.c_2.h = new CompletableFuture<>();
        try { // FileProvider keeps the roots of the first application it saw; each test has its own.
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    void listen(String channel, List<Object> into) {
        dart.setDartMessageHandler(channel, (message, reply) -> into.add(((List<?>) message).get(0)));
        dart.sendFromDart(channel, new MethodCall("listen", null), reply -> { });
    }

    /** The reply envelope: [value], [code, message, details], or null for notImplemented. */
    List<?> call(String channel, String method, Object arguments) {
        AtomicReference<Object[]> box = new AtomicReference<>();
        dart.sendFromDart(channel, new MethodCall(method, arguments), reply -> box.set(new Object[] {reply}));
        waitFor(() -> box.get() != null);
        return (List<?>) box.get()[0];
    }

    Object ok(String channel, String method, Object arguments) {
        List<?> envelope = call(channel, method, arguments);
        if (envelope == null || envelope.size() != 1) fail(method + " answered " + envelope);
        return envelope.get(0);
    }

    void assertError(String code, List<?> envelope) {
        if (envelope == null || envelope.size() != 3) fail("expected error " + code + ", got " + envelope);
        assertEquals(code, envelope.get(0));
    }

    static Map<String, Object> args(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    /** Starts the tunnel with the VPN consent given; the reply comes once it is up. */
    void startTunnel(Map<String, Object> arguments) {
        org.robolectric.shadows.ShadowVpnService.setPrepareResult(null);
        assertEquals("", ok(WG, "start", arguments));
    }

    SharedPreferences prefs() {
        return app.getSharedPreferences("vpn_prefs", 0);
    }

    /** Adds a connected network with the transport and internet, as the system would report it. */
    static Network addNetwork(int id, int transport, TransportInfo info) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        Network network = ShadowNetwork.newInstance(id);
        shadowOf(cm).addNetwork(network, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(transport);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        if (info != null) shadowOf(caps).setTransportInfo(info);
        shadowOf(cm).setNetworkCapabilities(network, caps);
        return network;
    }

    /** Pumps the main looper, its clock in step with real time, until the condition holds (5 s at most). */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
        }
    }
}
