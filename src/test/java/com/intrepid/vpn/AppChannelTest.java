/*
 * Drives the app's own method channel by method name through DartHarness, reading values with ok
 * and error codes with call and assertError. Each reply is checked against the preferences
 * written, the AutoVpnManager statics and the activities started. Package, Wi-Fi, power and
 * install state are set through Robolectric shadows before each call. Started activities are taken
 * one at a time through nextStarted, so a null from it shows that nothing was launched. The first
 * group covers one method each. The second pins down how missing, null or blank arguments are
 * handled.
 */
package com.intrepid.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.os.PowerManager;
import app.vpn.TunnelService;
import app.vpn3.AutoVpnManager;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVpnService;

/** The app's own channel com.intrepid.vpn/app, answered by VpnMethodHandler for MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class AppChannelTest extends DartHarness {
    /**
     * Nothing installs this package except install, so by default the store is missing.
     */
    private static final String STORE = "com.android.vending";

    /**
     * Registers a package with the shadow package manager; the label set here is the one
     * getInstalledLabels reports for it.
     */
    private void install(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * Takes the oldest activity start not yet checked, or null when none is left, so each call
     * checks exactly one launch.
     */
    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Removes every network and then adds one Wi-Fi network with that SSID in its WifiInfo, so the
     * home checks see only that network.
     */
    private void onWifi(String ssid) {
        shadowOf(app.getSystemService(android.net.ConnectivityManager.class)).clearAllNetworks();
        addNetwork(7, NetworkCapabilities.TRANSPORT_WIFI, new WifiInfo.Builder().setSsid(ssid.getBytes()).build());
    }

    // ---- one test a job ----

    @Test
    public void playStoreMissing() {
        assertEquals(false, ok(APP, "isPlayStoreInstalled", null));
        // With no store installed, the launch fails with NOT_INSTALLED.
        assertError("NOT_INSTALLED", call(APP, "launchPlayStore", null));
        assertNull(nextStarted());
    }

    @Test
    public void playStorePresentIsLaunchedAndItsAppInfoOpened() {
        install(STORE, "Play Store");
        ComponentName main = new ComponentName(STORE, STORE + ".AssetBrowserActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // launchPlayStore is expected to start exactly this MAIN/LAUNCHER activity of the store.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
        assertEquals(true, ok(APP, "isPlayStoreInstalled", null));
        assertEquals(true, ok(APP, "launchPlayStore", null));
        Intent launched = nextStarted();
        assertEquals(main, launched.getComponent());
        // Only the NEW_TASK bit is checked; other flags may also be set.
        assertTrue((launched.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(true, ok(APP, "openPlayStoreAppInfo", null));
        Intent info = nextStarted();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", info.getAction());
        // The app-details screen is opened for the store's package, not for this app.
        assertEquals("package:" + STORE, info.getDataString());
    }

    @Test
    public void getInstalledLabelsNamesTheInstalledAppsInRequestOrder() {
        install("org.example.maps", "Maps");
        Map<?, ?> labels = (Map<?, ?>) ok(APP, "getInstalledLabels",
                args("packages", Arrays.asList("org.example.maps", "no.such.app", "com.intrepid.vpn")));
        // Trace: maps, no.such.app and com.intrepid.vpn give maps and com.intrepid.vpn;
        // uninstalled names are dropped, and the map's iteration order keeps the request order.
        assertEquals(Arrays.asList("org.example.maps", "com.intrepid.vpn"), Arrays.asList(labels.keySet().toArray()));
        assertEquals(Arrays.asList("Maps", "IntrepidVPN"), Arrays.asList(labels.values().toArray()));
        // With no packages argument, the reply is an empty map, not an error.
        assertEquals(Collections.emptyMap(), ok(APP, "getInstalledLabels", args()));
    }

    @Test
    public void getPendingActionReadsTheActionOnceAndClearsIt() {
        // The extra reaches the already running activity through newIntent.
        controller.newIntent(new Intent(app, MainActivity.class).putExtra("pendingAction", "disconnect"));
        assertEquals("disconnect", ok(APP, "getPendingAction", null));
        // The second read gives null because the first read consumed the action.
        assertNull(ok(APP, "getPendingAction", null));
    }

    @Test
    public void autoPilotAndManualFlags() {
        // A non-home Wi-Fi, so shouldAutoConnect can answer true below.
        onWifi("CafeNet");
        assertEquals(true, ok(APP, "setAutoPilot", args("enabled", true)));
        assertEquals(true, ok(APP, "getAutoPilot", null));
        // Turning Auto-Pilot on also clears is_manual_disconnect in preferences.
        assertFalse(prefs().getBoolean("is_manual_disconnect", true));
        assertEquals(true, ok(APP, "setManualDisconnect", args("manual", false)));
        assertFalse(AutoVpnManager.manualDisconnect);
        assertEquals(true, ok(APP, "setInternalRestart", args("restarting", true)));
        assertTrue(AutoVpnManager.internalRestart);
        assertEquals(true, ok(APP, "shouldAutoConnect", null));
        assertEquals(true, ok(APP, "setAutoPilot", args("enabled", false)));
        assertEquals(false, ok(APP, "getAutoPilot", null));
        // Turning Auto-Pilot off sets is_manual_disconnect in preferences.
        assertTrue(prefs().getBoolean("is_manual_disconnect", false));
    }

    @Test
    public void evaluateAutoVpnConnectsAwayFromHome() {
        onWifi("CafeNet");
        // A null prepare result lets the VPN start without a consent screen.
        ShadowVpnService.setPrepareResult(null);
        prefs().edit().putBoolean("is_autopilot_enabled", true).putString("last_used_config", CONFIG).commit();
        assertEquals(true, ok(APP, "evaluateAutoVpn", null));
        // The reply can come before the connect has finished, so the test waits for the evaluation
        // job itself.
        waitFor(() -> AutoVpnManager.evaluationJob != null && AutoVpnManager.evaluationJob.isCompleted());
        assertEquals(Collections.singleton("intrepid_tunnel"), ((N4.c_2) TunnelService.activeBackend).a());
        assertTrue(prefs().getBoolean("was_vpn_connected", false));
    }

    @Test
    public void isHomeNetworkOnTheHomeWifi() {
        onWifi("Euphoria");
        assertEquals(true, ok(APP, "isHomeNetwork", null));
        // The network that isHomeNetwork accepts also makes shouldAutoConnect answer false.
        assertEquals(false, ok(APP, "shouldAutoConnect", null));
    }

    @Test
    public void batteryOptimizationExemption() {
        assertEquals(false, ok(APP, "isIgnoringBatteryOptimizations", null));
        assertEquals(true, ok(APP, "requestIgnoreBatteryOptimizations", null));
        Intent asked = nextStarted();
        assertEquals("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", asked.getAction());
        assertEquals("package:com.intrepid.vpn", asked.getDataString());
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations("com.intrepid.vpn", true);
        assertEquals(true, ok(APP, "isIgnoringBatteryOptimizations", null));
        assertEquals(true, ok(APP, "requestIgnoreBatteryOptimizations", null));
        // Once the app is exempt, the request still answers true but opens no settings screen.
        assertNull(nextStarted());
    }

    @Test
    public void setUpdateAvailableStoresTheUpdate() {
        assertEquals(true, ok(APP, "setUpdateAvailable",
                args("latestBuild", 42, "latestVersion", "1.4.2", "serverUrl", "  https://updates.invalid/app  ")));
        // The build and version are stored as given, and the server URL is stored with its
        // surrounding spaces trimmed.
        assertEquals(42, prefs().getInt("update_available_build", 0));
        assertEquals("1.4.2", prefs().getString("update_available_version", null));
        assertEquals("https://updates.invalid/app", prefs().getString("server_url", null));
    }

    @Test
    public void installRights() {
        // The answer follows the package manager's right, which Robolectric denies until
        // setCanRequestPackageInstalls.
        assertEquals(false, ok(APP, "canRequestPackageInstalls", null));
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        assertEquals(true, ok(APP, "canRequestPackageInstalls", null));
        // The settings screen opens even when the right is already granted.
        assertEquals(true, ok(APP, "openInstallPermissionSettings", null));
        Intent settings = nextStarted();
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", settings.getAction());
        assertEquals("package:com.intrepid.vpn", settings.getDataString());
    }

    @Test
    public void installApkHandsTheFileToTheInstaller() throws Exception {
        File apk = new File(app.getFilesDir(), "update.apk");
        // Only the file's existence matters here; its content is two bytes.
        Files.write(apk.toPath(), new byte[] {'P', 'K'});
        assertEquals(true, ok(APP, "installApk", args("filePath", apk.getPath())));
        Intent install = nextStarted();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The intent carries a content URI from the app's file provider, not the file path.
        assertEquals("content://com.intrepid.vpn.fileProvider/files/update.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION;
        // Both the new-task bit and the read-grant bit must be set; other flags are not checked.
        assertEquals(flags, install.getFlags() & flags);
    }

    @Test
    public void isRunningTunnelStaleComparesTheRunningConfig() {
        // A config that differs only in its address.
        String other = CONFIG.replace("10.8.0.2", "10.9.0.2");
        // With no tunnel running nothing is stale, even for a different config.
        assertEquals(false, ok(APP, "isRunningTunnelStale", args("config", other)));
        startTunnel(args("wgQuickConfig", CONFIG));
        assertEquals(false, ok(APP, "isRunningTunnelStale", args("config", CONFIG)));
        assertEquals(true, ok(APP, "isRunningTunnelStale", args("config", other)));
        // Once a tunnel runs, unparsable text counts as stale.
        assertEquals(true, ok(APP, "isRunningTunnelStale", args("config", "not a config")));
        // Without a config argument the answer is false.
        assertEquals(false, ok(APP, "isRunningTunnelStale", args()));
    }

    // ---- the rules the jobs rest on ----

    @Test
    public void setAutoPilotTakesABareBooleanOrAMapAndDefaultsToOff() {
        // A bare Boolean as the whole argument works as well as a map.
        assertEquals(true, ok(APP, "setAutoPilot", true));
        assertEquals(true, ok(APP, "getAutoPilot", null));
        ok(APP, "setAutoPilot", null);
        assertEquals(false, ok(APP, "getAutoPilot", null));
        ok(APP, "setAutoPilot", true);
        // A map without enabled also turns Auto-Pilot off, even right after it was on.
        ok(APP, "setAutoPilot", args());
        assertEquals(false, ok(APP, "getAutoPilot", null));
    }

    @Test
    public void setManualDisconnectDefaultsToTrue() {
        ok(APP, "setManualDisconnect", false);
        assertFalse(prefs().getBoolean("is_manual_disconnect", true));
        // Unlike setAutoPilot, a missing value here means true, in preferences and in
        // AutoVpnManager alike.
        ok(APP, "setManualDisconnect", args());
        assertTrue(prefs().getBoolean("is_manual_disconnect", false));
        ok(APP, "setManualDisconnect", false);
        ok(APP, "setManualDisconnect", null);
        assertTrue(AutoVpnManager.manualDisconnect);
    }

    @Test
    public void setUpdateAvailableKeepsTheStoredUrlWhenGivenABlankOne() {
        ok(APP, "setUpdateAvailable", args("latestBuild", 42, "latestVersion", "1.4.2", "serverUrl", "https://updates.invalid"));
        // Only a blank URL is given, so the stored URL is kept, while the absent build and version
        // are reset to 0 and an empty string.
        ok(APP, "setUpdateAvailable", args("serverUrl", "   "));
        assertEquals("https://updates.invalid", prefs().getString("server_url", null));
        assertEquals(0, prefs().getInt("update_available_build", -1));
        assertEquals("", prefs().getString("update_available_version", null));
    }

    @Test
    public void installApkRefusesMissingOrUnsharedFiles() throws Exception {
        // With no filePath the call fails with INVALID_ARGS.
        assertError("INVALID_ARGS", call(APP, "installApk", args()));
        // A path under filesDir with no file there fails with FILE_NOT_FOUND.
        assertError("FILE_NOT_FOUND", call(APP, "installApk", args("filePath", app.getFilesDir() + "/none.apk")));
        File outside = File.createTempFile("update", ".apk");
        outside.deleteOnExit();
        // An existing file in the system temp directory, outside filesDir, fails with
        // INSTALL_FAILED.
        assertError("INSTALL_FAILED", call(APP, "installApk", args("filePath", outside.getPath())));
        // None of the refused calls starts an activity.
        assertNull(nextStarted());
    }
}
