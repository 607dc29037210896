/*
 * Reacts to broadcasts in one of two ways, chosen by kind. With kind 0 the target is a
 * VpnForegroundService: screen-on and user-present actions restart its pending status update and
 * resume the running TunnelService, while screen-off stops the update and passes the change to
 * TunnelService. Any other kind treats the target as a CarQueryHost and starts a car connection
 * query, whatever the intent holds.
 */
package app.vpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.car.CarQueryHost;
import app.session.SessionNotifier;
import app.vpn2.VpnUtils;
import ralrolix.group.wireguard_flutter.VpnForegroundService;

public final class SystemEventReceiver extends BroadcastReceiver {
    /**
     * A value of 0 selects the screen handling and any other value the car query; it also decides
     * how target is cast, so a mismatch fails with ClassCastException.
     */
    public final int kind;
    public final Object target;

    public SystemEventReceiver(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override // android.content.BroadcastReceiver
    public final void onReceive(Context context, Intent intent) {
        switch (kind) {
            case 0: {
                String action = intent != null ? intent.getAction() : null;
                if (action != null) {
                    // The hash comparisons only narrow the choice; each branch still checks the
                    // action with equals, so an unknown action that shares a hash returns without
                    // effect.
                    int hashCode = action.hashCode();
                    if (hashCode != -2128145023) {
                        if (hashCode != -1454123155) {
                            if (hashCode != 823795052 || !action.equals("android.intent.action.USER_PRESENT")) {
                                return;
                            }
                        } else if (!action.equals("android.intent.action.SCREEN_ON")) {
                            return;
                        }
                        VpnForegroundService vpnForegroundService = (VpnForegroundService) target;
                        if (VpnUtils.isVpnActive(vpnForegroundService) || VpnUtils.isConnecting()) {
                            // Drops any pending copy of updateRunnable before queuing a new one,
                            // so repeated wake broadcasts do not stack updates.
                            vpnForegroundService.mainHandler.removeCallbacks(
                                    vpnForegroundService.updateRunnable);
                            vpnForegroundService.mainHandler.post(vpnForegroundService.updateRunnable);
                        }
                        TunnelService vpnService = TunnelService.instance;
                        if (vpnService != null && vpnService.currentTunnel != null && !vpnService.stopped
                                && vpnService.canResume()) {
                            vpnService.onScreenOn();
                        }
                        // The session notifier is refreshed on every wake action, even when no
                        // tunnel is resumed.
                        SessionNotifier sessionNotifier = TunnelService.sessionNotifier;
                        if (sessionNotifier != null) {
                            sessionNotifier.refresh();
                        }
                    } else if (action.equals("android.intent.action.SCREEN_OFF")) {
                        VpnForegroundService vpnForegroundService3 = (VpnForegroundService) target;
                        // Only removes the pending update; nothing reposts it until a later wake
                        // action, so status updates pause while the screen is off.
                        vpnForegroundService3.mainHandler.removeCallbacks(vpnForegroundService3.updateRunnable);
                        TunnelService vpnService2 = TunnelService.instance;
                        if (vpnService2 != null) {
                            vpnService2.onScreenOff();
                            return;
                        }
                        return;
                    }
                }
                return;
            }
            default:
                CarQueryHost carQueryHost = (CarQueryHost) target;
                // Passes query token 42 and carConnectionUri, asking only for the
                // CarConnectionState column; the remaining arguments are null.
                carQueryHost.queryHandler.startQuery(
                        42,
                        null,
                        CarQueryHost.carConnectionUri,
                        new String[]{"CarConnectionState"},
                        null,
                        null,
                        null);
                return;
        }
    }
}
