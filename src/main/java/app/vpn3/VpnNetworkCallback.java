/*
 * Reacts to system network changes by pointing an active VPN at AutoVpnManager.findBestNetwork or,
 * when the VPN is down, scheduling a reconnect with zero delay. Each callback first skips networks
 * that carry VPN transport, so the tunnel's own network does not feed back into recovery.
 * onAvailable and onLinkPropertiesChanged always reset AutoVpnManager.failureCount, and
 * onCapabilitiesChanged resets it only for capability 16. All four callbacks then request
 * AutoVpnManager.INSTANCE.evaluate, though onCapabilitiesChanged does so only when autopilot and
 * the home Wi-Fi conditions allow. onLost also launches LostFollowupTask on AutoVpnManager.scope.
 */
package app.vpn3;

import app.vpn2.VpnUtils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Log;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

public final class VpnNetworkCallback extends ConnectivityManager.NetworkCallback {
    public final ConnectivityManager connectivityManager;
    public final Context context;

    public VpnNetworkCallback(ConnectivityManager connectivityManager, Context context) {
        this.connectivityManager = connectivityManager;
        this.context = context;
    }

    @Override
    public final void onAvailable(Network network) {
        Intrinsics.checkNotNullParameter(network, "network");
        NetworkCapabilities networkCapabilities = this.connectivityManager.getNetworkCapabilities(network);
        // getNetworkCapabilities returns null for a network the manager no longer knows, and such
        // a network is not skipped but handled like any non-VPN network.
        if (networkCapabilities != null && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
            return;
        }
        Log.d("AutoVpnManager", "NetworkCallback: onAvailable");
        AutoVpnManager.failureCount = 0;
        if (VpnUtils.isVpnActive(this.context)) {
            Context context = this.context;
            VpnUtils.updateUnderlyingNetworks(context, AutoVpnManager.findBestNetwork(context), false);
        } else {
            // Each callback passes its own tag string, so the callback that started a recovery can
            // be told apart.
            AutoVpnManager.scheduleReconnect(this.context, "Northwind:ManualAvailRecovery", 0L);
        }
        Context context2 = this.context;
        AutoVpnManager.INSTANCE.evaluate(context2, false);
    }

    @Override
    public final void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
        Intrinsics.checkNotNullParameter(network, "network");
        Intrinsics.checkNotNullParameter(networkCapabilities, "networkCapabilities");
        if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
            return;
        }
        // Only capability 16 clears failureCount here, whereas onAvailable and
        // onLinkPropertiesChanged clear it unconditionally.
        if (networkCapabilities.hasCapability(16)) {
            AutoVpnManager.failureCount = 0;
        }
        // The value is read once and reused by the autopilot check below, so that check sees the
        // VPN state from before updateUnderlyingNetworks or scheduleReconnect ran.
        boolean isVpnActive = VpnUtils.isVpnActive(this.context);
        if (isVpnActive) {
            Context context = this.context;
            VpnUtils.updateUnderlyingNetworks(context, AutoVpnManager.findBestNetwork(context), false);
        } else {
            AutoVpnManager.scheduleReconnect(this.context, "Northwind:ManualCapsRecovery", 0L);
        }
        if (AutoVpnManager.isAutopilotEnabled(this.context)) {
            boolean isOnHomeWifi = AutoVpnManager.isOnHomeWifi(this.context);
            // Off home Wi-Fi this passes only when the VPN is down and no manual disconnect is
            // set. On home Wi-Fi it passes when the VPN is up or a manual disconnect is set. For
            // example, onHome=false, vpnActive=false and manualDisconnect=false triggers an
            // evaluation, while onHome=true, vpnActive=false and manualDisconnect=false does not.
            if ((!AutoVpnManager.manualDisconnect || isOnHomeWifi)
                    && (isOnHomeWifi || !isVpnActive)
                    && (!isOnHomeWifi || isVpnActive || AutoVpnManager.manualDisconnect)) {
                Log.d("AutoVpnManager", "NetworkCallback: onCapabilitiesChanged triggering evaluate (onHome=" + isOnHomeWifi + ", vpnActive=" + isVpnActive + ")");
                AutoVpnManager.INSTANCE.evaluate(this.context, false);
            }
        }
    }

    @Override
    public final void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
        Intrinsics.checkNotNullParameter(network, "network");
        Intrinsics.checkNotNullParameter(linkProperties, "linkProperties");
        NetworkCapabilities networkCapabilities = this.connectivityManager.getNetworkCapabilities(network);
        if (networkCapabilities != null && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
            return;
        }
        Log.d("AutoVpnManager", "NetworkCallback: onLinkPropertiesChanged");
        AutoVpnManager.failureCount = 0;
        if (VpnUtils.isVpnActive(this.context)) {
            Context context = this.context;
            VpnUtils.updateUnderlyingNetworks(context, AutoVpnManager.findBestNetwork(context), false);
        } else {
            AutoVpnManager.scheduleReconnect(this.context, "Northwind:ManualLinkRecovery", 0L);
        }
        Context context2 = this.context;
        AutoVpnManager.INSTANCE.evaluate(context2, false);
    }

    @Override
    public final void onLost(Network network) {
        Intrinsics.checkNotNullParameter(network, "network");
        NetworkCapabilities networkCapabilities = this.connectivityManager.getNetworkCapabilities(network);
        if (networkCapabilities != null && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
            return;
        }
        Log.d("AutoVpnManager", "NetworkCallback: onLost");
        // A lost network leaves failureCount untouched and schedules no reconnect; only an active
        // VPN gets its underlying networks updated.
        if (VpnUtils.isVpnActive(this.context)) {
            Context context = this.context;
            VpnUtils.updateUnderlyingNetworks(context, AutoVpnManager.findBestNetwork(context), false);
        }
        Context context2 = this.context;
        AutoVpnManager.INSTANCE.evaluate(context2, false);
        Context context3 = this.context;
        // launch returns at once, so the follow-up runs asynchronously after the evaluation has
        // been requested.
        BuildersKt.launch(AutoVpnManager.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (Function2) new LostFollowupTask(context3, null));
    }
}
