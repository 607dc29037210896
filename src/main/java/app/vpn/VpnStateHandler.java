/*
 * Callback whose behaviour is chosen by the id given at construction. With id 0 it takes a
 * TunnelState, drops stale DOWN or UP reports and updates the static
 * TunnelService.connectionState. It then forwards the state to the live TunnelService instance or,
 * when none exists, resets static network fields and posts a short status string to
 * TunnelService.mainHandler. Any other id takes a status string and applies AutoVpnManager's
 * recovery rules: ALWAYS_ON and DOWN may start a reconnect, UP clears the failure counters and
 * registers callbacks, and MANUAL_DOWN marks a user disconnect. Both paths read and write static
 * fields and shared preferences.
 */
package app.vpn;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.PowerManager;
import android.util.Log;

import app.backend.TunnelState;
import app.tile.TileServiceCompanion;
import app.vpn2.VpnUtils;
import app.vpn3.AutoVpnManager;
import app.vpn3.ManualWakeRecoveryCoroutine;
import app.vpn3.WakeLockReleaser;
import com.intrepid.vpn.IntrepidTileService;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

public final class VpnStateHandler implements Function1 {
    /**
     * Selects the branch in invoke: 0 expects a TunnelState argument and any other value expects a
     * String, and a mismatched argument fails on the cast.
     */
    public final int id;
    /**
     * Used for shared preferences, wake locks, callback registration and stopping the foreground
     * service.
     */
    public final Context context;

    public VpnStateHandler(Context context, int id) {
        this.id = id;
        this.context = context;
    }

    @Override
    public final Object invoke(Object obj) {
        // Status string for the no-plugin path: it stays "UP" only for ordinal 1, becomes "DOWN"
        // for ordinal 0, and becomes null for any other ordinal.
        String str = "UP";
        Context applicationContext = this.context;
        switch (id) {
            case 0:
                TunnelState tunnelState = (TunnelState) obj;
                TunnelState downState = TunnelState.DOWN;
                // A DOWN that arrives while VpnUtils reports a connect in progress is dropped, so
                // neither connectionState nor the plugin is touched.
                if (tunnelState == downState) {
                    if (VpnUtils.isConnecting()) {
                        Log.w("NVPN", "Ignoring stale DOWN callback while connecting");
                        return Unit.INSTANCE;
                    }
                }
                // A late UP report after a disconnect was requested must not bring the state back
                if (tunnelState == TunnelState.UP && (Intrinsics.areEqual(TunnelService.connectionState, "disconnecting") || Intrinsics.areEqual(TunnelService.connectionState, "disconnected"))) {
                    Log.w("NVPN", "Ignoring stale UP callback while " + TunnelService.connectionState);
                } else {
                    // Ordinal 0 maps to "disconnected", 1 to "connected", and every other ordinal
                    // to "wait_connection"; for example, ordinal 2 yields "wait_connection".
                    int ordinal = tunnelState.ordinal();
                    TunnelService.connectionState = ordinal != 0 ? ordinal != 1 ? "wait_connection" : "connected" : "disconnected";
                    TunnelService plugin = TunnelService.instance;
                    // With a live plugin, all further handling goes to onTunnelStateChanged and
                    // nothing is posted from here.
                    if (plugin != null) {
                        plugin.onTunnelStateChanged(tunnelState);
                    } else {
                        int stateOrdinal = tunnelState.ordinal();
                        if (stateOrdinal != 0) {
                            if (stateOrdinal != 1) {
                                str = null;
                            }
                        } else {
                            str = "DOWN";
                        }
                        // On DOWN the traffic time, restart flag, active network and addresses are
                        // reset here, because no plugin instance exists to handle it.
                        if (tunnelState == downState) {
                            TunnelService.lastTrafficTime = 0L;
                            TunnelService.underlyingSet = false;
                            TunnelService.activeNetwork = null;
                            TunnelService.underlyingAddresses = CollectionsKt.emptyList();
                            // The foreground service is stopped only when no new connection is
                            // starting, so a reconnect already under way keeps it.
                            if (!VpnUtils.isConnecting()) {
                                VpnUtils.stopForegroundService(applicationContext);
                            }
                        }
                        // A null string, which comes from any ordinal other than 0 or 1, posts
                        // nothing.
                        if (str != null) {
                            TunnelService.mainHandler.post(new VpnTaskRunnable(1, str));
                        }
                    }
                }
                return Unit.INSTANCE;
            default:
                String state = (String) obj;
                AutoVpnManager autoVpnManager = AutoVpnManager.INSTANCE;

                // A null state throws from checkNotNullParameter before any branch runs.
                Intrinsics.checkNotNullParameter(state, "state");
                // hashCode narrows the string to one candidate case and equals confirms the exact
                // match; an unmatched string changes no flag or registration and just returns
                // Unit.
                switch (state.hashCode()) {
                    case -361760241:
                        if (state.equals("ALWAYS_ON")) {
                            Log.i("AutoVpnManager", "System Always-On / sticky VpnService restart callback received");
                            // Restart handling is skipped while an internal restart, a user
                            // disconnect or a connect attempt is under way, so no second recovery
                            // starts during those flows; the tile refresh below still runs.
                            if (!AutoVpnManager.internalRestart && !AutoVpnManager.manualDisconnect && !AutoVpnManager.connectInProgress) {
                                boolean autopilotEnabled = AutoVpnManager.isAutopilotEnabled(applicationContext);
                                boolean wasVpnConnected = applicationContext.getSharedPreferences("vpn_prefs", Context.MODE_PRIVATE).getBoolean("was_vpn_connected", false);
                                // Auto-pilot takes priority and re-evaluates at once, with a wake
                                // lock acquired with 6000L and passed to reEvaluateNow inside a
                                // WakeLockReleaser; the manual path runs only when auto-pilot is
                                // off and the VPN was connected before.
                                if (autopilotEnabled) {
                                    PowerManager.WakeLock recoveryLock = AutoVpnManager.acquireWakeLock(applicationContext, "IntrepidVPN:AlwaysOnRecovery", 6000L);
                                    autoVpnManager.reEvaluateNow(applicationContext, new WakeLockReleaser(recoveryLock, 0));
                                } else if (wasVpnConnected) {
                                    // Manual recovery requires the VPN to be inactive and VPN
                                    // permission to be already granted, which VpnService.prepare
                                    // signals by returning null; otherwise nothing is launched.
                                    if (!VpnUtils.isVpnActive(applicationContext) && VpnService.prepare(applicationContext) == null) {
                                        // Callbacks are registered before the recovery coroutine
                                        // is launched on AutoVpnManager.scope, and that coroutine
                                        // receives the wake lock.
                                        autoVpnManager.registerNetworkCallback(applicationContext);
                                        autoVpnManager.registerPendingIntentCallback(applicationContext);
                                        PowerManager.WakeLock manualLock = AutoVpnManager.acquireWakeLock(applicationContext, "IntrepidVPN:AlwaysOnManual", 6000L);
                                        BuildersKt.launch(AutoVpnManager.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (Function2) new ManualWakeRecoveryCoroutine(applicationContext, manualLock, null));
                                    }
                                }
                            }
                            TileServiceCompanion tileCompanion = IntrepidTileService.companion;
                            android.support.v4.media.session.b_2.O(applicationContext);
                            break;
                        }
                        break;
                    case 2104482:
                        if (state.equals("DOWN")) {
                            Log.d("AutoVpnManager", "WireGuard tunnel transitioned to DOWN; checking recovery policy");
                            // The checks run in order: a connect attempt in flight wins over an
                            // internal restart, which wins over a user disconnect, and recovery is
                            // considered only when all three are false.
                            if (AutoVpnManager.connectInProgress) {
                                Log.d("AutoVpnManager", "startAttemptInFlight is true; skipping DOWN recovery callback");
                            } else if (AutoVpnManager.internalRestart) {
                                Log.i("AutoVpnManager", "isInternalRestart is true; ignoring transient DOWN event");
                            } else if (AutoVpnManager.manualDisconnect) {
                                Log.i("AutoVpnManager", "isManualDisconnect is true; ignoring DOWN event and skipping evaluate()");
                                // After a user disconnect, callbacks are removed only when
                                // auto-pilot is off in preferences.
                                if (!applicationContext.getSharedPreferences("vpn_prefs", Context.MODE_PRIVATE).getBoolean("is_autopilot_enabled", false)) {
                                    autoVpnManager.unregisterPendingIntentCallback(applicationContext);
                                    autoVpnManager.unregisterNetworkCallback(applicationContext);
                                }
                            } else {
                                SharedPreferences sharedPreferences = applicationContext.getSharedPreferences("vpn_prefs", Context.MODE_PRIVATE);
                                boolean autopilotOn = sharedPreferences.getBoolean("is_autopilot_enabled", false);
                                boolean wasConnected = sharedPreferences.getBoolean("was_vpn_connected", false);
                                if (autopilotOn) {
                                    if (AutoVpnManager.isOnHomeWifi(applicationContext)) {
                                        Log.d("AutoVpnManager", "DOWN received while on Home Wi-Fi; no Auto-Pilot recovery needed");
                                    } else if (AutoVpnManager.failureCount >= 3 && System.currentTimeMillis() - AutoVpnManager.lastFailureTime < 30000) {
                                        Log.w("AutoVpnManager", "Skipping immediate Auto-Pilot recovery after " + AutoVpnManager.failureCount + " consecutive failures");
                                    } else {
                                        PowerManager.WakeLock downRecoveryLock = AutoVpnManager.acquireWakeLock(applicationContext, "IntrepidVPN:AutoDownRecovery", 6000L);
                                        autoVpnManager.reEvaluateNow(applicationContext, new WakeLockReleaser(downRecoveryLock, 1));
                                    }
                                } else if (wasConnected) {
                                    // Without auto-pilot but with a prior connection, callbacks
                                    // are registered and a reconnect is scheduled with 300L under
                                    // its own wake-lock tag; when neither holds, all callbacks are
                                    // removed.
                                    autoVpnManager.registerNetworkCallback(applicationContext);
                                    autoVpnManager.registerPendingIntentCallback(applicationContext);
                                    AutoVpnManager.scheduleReconnect(applicationContext, "IntrepidVPN:ManualDownRecovery", 300L);
                                } else {
                                    autoVpnManager.unregisterPendingIntentCallback(applicationContext);
                                    autoVpnManager.unregisterNetworkCallback(applicationContext);
                                }
                            }
                            TileServiceCompanion tileCompanionDown = IntrepidTileService.companion;
                            android.support.v4.media.session.b_2.O(applicationContext);
                            break;
                        }
                        break;
                    case 2715:
                        if (state.equals("UP")) {
                            Log.d("AutoVpnManager", "WireGuard tunnel transitioned to UP; binding underlying physical network");
                            // A successful UP resets the failure counter and timestamp that gate
                            // DOWN recovery above, and clears the manual-disconnect flag so later
                            // DOWN events are eligible for recovery.
                            AutoVpnManager.failureCount = 0;
                            AutoVpnManager.lastFailureTime = 0L;
                            autoVpnManager.setManualDisconnect(applicationContext, false);
                            autoVpnManager.registerNetworkCallback(applicationContext);
                            autoVpnManager.registerPendingIntentCallback(applicationContext);
                            // The tunnel's underlying network is set from findBestNetwork, after
                            // the callbacks are registered.
                            VpnUtils.updateUnderlyingNetworks(applicationContext, AutoVpnManager.findBestNetwork(applicationContext), false);
                            TileServiceCompanion tileCompanionUp = IntrepidTileService.companion;
                            android.support.v4.media.session.b_2.O(applicationContext);
                            break;
                        }
                        break;
                    case 1871537531:
                        if (state.equals("MANUAL_DOWN")) {
                            Log.i("AutoVpnManager", "Explicit manual disconnect requested from notification");
                            // This resets failureCount and sets the manual flag, so a later DOWN
                            // takes the manual-disconnect branch rather than recovery;
                            // lastFailureTime is left unchanged and no tile refresh runs here.
                            AutoVpnManager.failureCount = 0;
                            autoVpnManager.setManualDisconnect(applicationContext, true);
                            break;
                        }
                        break;
                }
                return Unit.INSTANCE;
        }
    }
}
