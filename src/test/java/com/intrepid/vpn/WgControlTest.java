/*
 * Robolectric tests that send method calls and listen requests as the Dart side does, through
 * DartHarness. They cover the wgcontrol channel, its stage and traffic event channels, and the app
 * channel. Each test starts from a fresh MainActivity with the harness's stage list cleared. The
 * tests read reply envelopes, collected events, the "vpn_prefs", FlutterSharedPreferences and
 * WireGuardStats stores, the activities and services the plug-in starts, and the backend in
 * TunnelService.activeBackend. The first group checks one method each. The second pins down the
 * rules those methods rest on: rewriting the config, dropping empty arguments, refusing bad
 * configs, falling back for the tunnel name and answering unknown methods.
 */
package com.intrepid.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.NetworkCapabilities;
import app.backend.TunnelState;
import app.traffic.TrafficManager;
import app.vpn.TunnelService;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

/** The plug-in's channel wgcontrol and its event channels, as the Dart side uses them. */
@RunWith(RobolectricTestRunner.class)
public class WgControlTest extends DartHarness {
    /**
     * The request code the plug-in passes when it starts the system's VPN consent screen; tests
     * match getNextStartedActivityForResult against it.
     */
    private static final int VPN_REQUEST = 10014;

    private N4.c_2 backend() {
        // Casts the backend the plug-in installed, which the harness clears before each test, so
        // tests can read its running tunnel names and call setState.
        return (N4.c_2) TunnelService.activeBackend;
    }

    /** Listens to the traffic channel, starts the tunnel on a VPN network and waits for the first statistics event. */
    private List<Object> startUntilTheFirstStatsTick() {
        List<Object> traffic = new CopyOnWriteArrayList<>();
        listen(TRAFFIC, traffic);
        // Adds a network with TRANSPORT_VPN before the start, as the host would show one while a
        // tunnel runs.
        addNetwork(42, NetworkCapabilities.TRANSPORT_VPN, null);
        startTunnel(args("wgQuickConfig", CONFIG));
        // Returns once at least one statistics event has arrived; waitFor fails the test after 5
        // s.
        waitFor(() -> !traffic.isEmpty());
        return traffic;
    }

    // ---- one test a job ----

    @Test
    public void startBringsTheTunnelUpAndReportsItsStages() {
        startTunnel(args("wgQuickConfig", CONFIG));
        waitFor(() -> stage.contains("connected"));
        // Only the first three stages are compared, since more events may follow "connected".
        assertEquals(Arrays.asList("prepare", "connecting", "connected"), stage.subList(0, 3));
        assertEquals(Collections.singleton("intrepid_tunnel"), backend().getRunningTunnelNames());
        assertEquals(CONFIG, prefs().getString("last_used_config", null));
        assertEquals("intrepid_tunnel", prefs().getString("last_used_tunnel", null));
        // Start itself stores the config, the default tunnel name and the was-connected flag; no
        // saveConfig call is made.
        assertTrue(prefs().getBoolean("was_vpn_connected", false));
    }

    @Test
    public void startWithoutConsentAsksForItAndConnectsOnceGiven() {
        // A one-slot array the reply callback can write to from the lambda.
        List<?>[] reply = new List<?>[1];
        dart.sendFromDart(WG, new io.flutter.plugin.common.MethodCall("start", args("wgQuickConfig", CONFIG)),
                r -> reply[0] = (List<?>) r);
        // This test never calls setPrepareResult(null), so the plug-in treats consent as missing
        // and starts the consent activity for a result.
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(VPN_REQUEST, asked.requestCode);
        // The start is held until the consent result comes back, so no reply exists yet.
        assertNull(reply[0]);
        ShadowVpnService.setPrepareResult(null); // the user said yes: the system now counts the consent as given
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, null);
        waitFor(() -> reply[0] != null);
        // The success envelope of start is a single empty string.
        assertEquals(Collections.singletonList(""), reply[0]);
        assertEquals(Collections.singleton("intrepid_tunnel"), backend().getRunningTunnelNames());
    }

    @Test
    public void startRefusedByTheUserAnswersAnError() {
        List<?>[] reply = new List<?>[1];
        dart.sendFromDart(WG, new io.flutter.plugin.common.MethodCall("start", args("wgQuickConfig", CONFIG)),
                r -> reply[0] = (List<?>) r);
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        // RESULT_CANCELED stands for the user refusing the consent screen.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        waitFor(() -> reply[0] != null);
        assertError("native_error", reply[0]);
        assertEquals("Permissions are not given", reply[0].get(1));
        assertTrue(backend().getRunningTunnelNames().isEmpty());
    }

    @Test
    public void initializeNamesTheVpnThatTheForegroundServiceShows() {
        // initialize answers null; its vpnName comes back later as the foreground service's
        // "vpnDisplayName" extra.
        assertNull(ok(WG, "initialize", args("localizedDescription", "Intrepid", "vpnName", "Night Owl")));
        startTunnel(args("wgQuickConfig", CONFIG));
        // getNextStartedService returns the earliest service start not yet taken; the checks
        // expect it to be the foreground service started with "START".
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ralrolix.group.wireguard_flutter.VpnForegroundService.class.getName(), started.getComponent().getClassName());
        assertEquals("START", started.getAction());
        assertEquals("Night Owl", started.getStringExtra("vpnDisplayName"));
    }

    @Test
    public void stopTakesTheTunnelDown() {
        startTunnel(args("wgQuickConfig", CONFIG));
        stage.clear();
        // stop answers "no_connection" at once, while the "disconnected" stage event arrives
        // later, so the test waits for it.
        assertEquals("no_connection", ok(WG, "stop", null));
        waitFor(() -> stage.contains("disconnected"));
        assertTrue(backend().getRunningTunnelNames().isEmpty());
        // The default is true, so this passes only if the flag was written as false, not just
        // removed.
        assertFalse(prefs().getBoolean("was_vpn_connected", true));
    }

    @Test
    public void stageReportsTheStateReconciledWithTheSystemVpn() {
        // Before any start the stage is "no_connection"; after a start with a system VPN network
        // present it reads "connected".
        assertEquals("no_connection", ok(WG, "stage", null));
        addNetwork(42, NetworkCapabilities.TRANSPORT_VPN, null);
        startTunnel(args("wgQuickConfig", CONFIG));
        assertEquals("connected", ok(WG, "stage", null));
    }

    @Test
    public void saveConfigStoresConfigNameAndRoute() {
        // saveConfig answers null and stores the config, the tunnel name and the route title under
        // three separate keys.
        assertNull(ok(WG, "saveConfig", args("wgQuickConfig", CONFIG, "tunnelName", "wg_paris", "routeTitle", "Paris")));
        assertEquals(CONFIG, prefs().getString("last_used_config", null));
        assertEquals("wg_paris", prefs().getString("last_used_tunnel", null));
        assertEquals("Paris", prefs().getString("last_route_name", null));
    }

    @Test
    public void clearVpnPrefsRemovesTheSavedSessionInBothStores() {
        // Fills both stores with session keys plus one key each, server_url and flutter.theme,
        // that clearVpnPrefs must keep.
        prefs().edit().putString("last_used_config", CONFIG).putString("last_used_tunnel", "t").putString("last_route_name", "r")
                .putBoolean("is_autopilot_enabled", true).putBoolean("was_vpn_connected", true)
                .putBoolean("is_manual_disconnect", true).putString("server_url", "https://updates.invalid").commit();
        android.content.SharedPreferences flutter = app.getSharedPreferences("FlutterSharedPreferences", 0);
        flutter.edit().putString("flutter.last_used_config", CONFIG).putString("flutter.last_route_name", "r")
                .putBoolean("flutter.is_autopilot_enabled", true).putString("flutter.theme", "dark").commit();
        assertNull(ok(WG, "clearVpnPrefs", null));
        // Comparing whole key sets shows that every other key in both stores was removed.
        assertEquals(Collections.singleton("server_url"), prefs().getAll().keySet());
        assertEquals(Collections.singleton("flutter.theme"), flutter.getAll().keySet());
    }

    @Test
    public void getDownloadAndUploadDataAnswerTheCurrentRates() {
        // Two ticks whose first figures differ, 4096 against 1024, so the download and upload
        // rates come out unequal; the last assertion rules out both methods answering the same
        // value.
        TrafficManager.INSTANCE.processTrafficTick(0, 0, 1, 1_000, () -> kotlin.Unit.INSTANCE);
        TrafficManager.INSTANCE.processTrafficTick(4_096, 1_024, 2, 2_000, () -> kotlin.Unit.INSTANCE);
        assertEquals(TrafficManager.INSTANCE.getDownloadRate(), ok(WG, "getDownloadData", null));
        assertEquals(TrafficManager.INSTANCE.getUploadRate(), ok(WG, "getUploadData", null));
        assertFalse(TrafficManager.INSTANCE.getDownloadRate().equals(TrafficManager.INSTANCE.getUploadRate()));
    }

    @Test
    public void checkPermissionAnswersAtOnceAndAsksForConsent() {
        // checkPermission answers null without waiting, even though it also starts the consent
        // screen.
        assertNull(ok(WG, "checkPermission", null));
        assertEquals(VPN_REQUEST, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void checkVpnPermissionWithConsentGivenAnswersTrue() {
        ShadowVpnService.setPrepareResult(null);
        // With consent already given the answer is true and no consent activity is started.
        assertEquals(true, ok(WG, "checkVpnPermission", null));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void checkVpnPermissionAnswersTheUsersChoice() {
        List<?>[] reply = new List<?>[1];
        dart.sendFromDart(WG, new io.flutter.plugin.common.MethodCall("checkVpnPermission", null), r -> reply[0] = (List<?>) r);
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(VPN_REQUEST, asked.requestCode);
        assertNull(reply[0]);
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        waitFor(() -> reply[0] != null);
        // A refused consent answers false in a success envelope, not an error.
        assertEquals(Collections.singletonList(false), reply[0]);
    }

    @Test
    public void stageChannelSendsTheCurrentStateOnListenAndNothingAfterCancel() {
        List<Object> events = new CopyOnWriteArrayList<>();
        // Setting a new handler on STAGE replaces the harness's own, so stage events now land only
        // in this list; the current state arrives at listen.
        listen(STAGE, events);
        assertEquals(Collections.singletonList("no_connection"), events);
        // After cancel, the start below must add nothing to the list.
        dart.sendFromDart(STAGE, new io.flutter.plugin.common.MethodCall("cancel", null), r -> { });
        startTunnel(args("wgQuickConfig", CONFIG));
        assertEquals(Collections.singletonList("no_connection"), events);
    }

    @Test
    public void trafficChannelSendsStatisticsWhileTheTunnelIsUp() {
        List<Object> traffic = startUntilTheFirstStatsTick();
        Map<?, ?> stats = (Map<?, ?>) traffic.get(0);
        // The first tick after a start reports zero totals and a 0.0 speed; the duration is three
        // two-digit fields joined by colons.
        assertEquals(0L, stats.get("totalDownload"));
        assertEquals(0L, stats.get("totalUpload"));
        assertEquals(0.0, stats.get("downloadSpeed"));
        assertTrue(((String) stats.get("duration")).matches("\\d\\d:\\d\\d:\\d\\d"));
    }

    // ---- the rules the jobs rest on ----

    @Test
    public void startPutsTheAppListsRightAfterTheInterfaceHeader() {
        // The header is lower-cased on purpose: the saved config still opens with "[Interface]",
        // followed at once by the two app lists and then the original lines.
        startTunnel(args("wgQuickConfig", CONFIG.replace("[Interface]", "[interface]"),
                "includedApps", "com.intrepid.vpn", "excludedApps", "no.such.app", "routeTitle", "Lyon"));
        String saved = prefs().getString("last_used_config", "");
        assertTrue(saved, saved.startsWith(
                "[Interface]\nIncludedApplications = com.intrepid.vpn\nExcludedApplications = no.such.app\nPrivateKey"));
        // The uninstalled app is dropped by the parser, so the two lists don't clash.
        assertEquals(Collections.singleton("com.intrepid.vpn"), backend().c.a.e);
        // routeTitle passed to start is stored, as saveConfig would store it.
        assertEquals("Lyon", prefs().getString("last_route_name", null));
    }

    @Test
    public void emptyAppListsAndRouteAreLeftOut() {
        // Empty app lists and an empty route count as absent: the config is stored unchanged and
        // no route key is written.
        startTunnel(args("wgQuickConfig", CONFIG, "includedApps", "", "excludedApps", "", "routeTitle", ""));
        assertEquals(CONFIG, prefs().getString("last_used_config", null));
        assertFalse(prefs().contains("last_route_name"));
    }

    @Test
    public void aConfigTheParserRefusesAnswersAnErrorAndStaysDisconnected() {
        ShadowVpnService.setPrepareResult(null);
        // call returns the raw envelope, which assertError needs to read the error code.
        assertError("native_error", call(WG, "start", args("wgQuickConfig", "[Interface]\nAddress = 10.8.0.2/32")));
        waitFor(() -> stage.contains("disconnected"));
        assertFalse(stage.contains("connected"));
        // After a refused config the stage answers "disconnected", not "no_connection".
        assertEquals("disconnected", ok(WG, "stage", null));
        assertTrue(backend().getRunningTunnelNames().isEmpty());
        // A refused config leaves the stored session untouched.
        assertFalse(prefs().contains("last_used_config"));
        // Without wgQuickConfig the parser gets the string "null".
        List<?> missing = call(WG, "start", args());
        assertError("native_error", missing);
        // The missing-config case is refused with the message "Bad config".
        assertEquals("Bad config", missing.get(1));
    }

    @Test
    public void stopAfterTheTunnelDroppedLeavesNoSessionTotals() throws Exception {
        startUntilTheFirstStatsTick(); // the tick has saved the session's totals
        // Drives the backend to DOWN without a stop call, as when the system takes the tunnel
        // down.
        backend().setState(TunnelService.instance.currentTunnel, TunnelState.DOWN, null); // the system took it down
        waitFor(() -> stage.contains("disconnected"));
        assertEquals("no_connection", ok(WG, "stop", null));
        // stop after the drop still answers "no_connection", and the totals the tick saved are
        // gone from WireGuardStats.
        assertEquals(Collections.emptyMap(), app.getSharedPreferences("WireGuardStats", 0).getAll());
    }

    @Test
    public void saveConfigFallsBackToTheCurrentNameThenTheDefault() {
        // With no tunnelName argument, saveConfig takes the plug-in's current tunnelName; when
        // that is empty it stores "intrepid_tunnel".
        TunnelService.instance.tunnelName = "wg_home";
        ok(WG, "saveConfig", args("wgQuickConfig", CONFIG));
        assertEquals("wg_home", prefs().getString("last_used_tunnel", null));
        TunnelService.instance.tunnelName = "";
        ok(WG, "saveConfig", args("wgQuickConfig", CONFIG));
        assertEquals("intrepid_tunnel", prefs().getString("last_used_tunnel", null));
    }

    @Test
    public void saveConfigWithoutAConfigStoresOnlyTheRoute() {
        // With an empty config only the route is stored; the given tunnelName is not written
        // either.
        ok(WG, "saveConfig", args("wgQuickConfig", "", "tunnelName", "wg_paris", "routeTitle", "Nice"));
        assertEquals("Nice", prefs().getString("last_route_name", null));
        assertFalse(prefs().contains("last_used_config"));
        assertFalse(prefs().contains("last_used_tunnel"));
    }

    @Test
    public void unknownMethodsAreNotImplemented() {
        // A null envelope means notImplemented, on both the plug-in's channel and the app's own.
        assertNull(call(WG, "reticulateSplines", null));
        assertNull(call(APP, "reticulateSplines", null));
    }
}
