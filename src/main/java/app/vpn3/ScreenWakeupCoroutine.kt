/*
 * Handles screen wake-up. With the VPN active it points the underlying networks at the best one,
 * then either starts an Auto-Pilot disconnect evaluation on home Wi-Fi or waits for the network
 * update, each wait capped by a timeout. With the VPN down and neither a manual disconnect nor an
 * internal restart flagged, it resets the failure count and hands off to Auto-Pilot, or checks the
 * connection when the reconnect flag is set and VPN permission is granted. Any Throwable is
 * logged, and the passed wake lock is always released.
 */
package app.vpn3

import android.content.Context
import android.net.VpnService
import android.os.PowerManager
import android.util.Log
import app.vpn2.VpnUtils
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun screenWakeup(context: Context, wakeLock: PowerManager.WakeLock?) {
    try {
        if (VpnUtils.isVpnActive(context)) {
            val bestNetwork = AutoVpnManager.findBestNetwork(context)
            val networkUpdate = VpnUtils.updateUnderlyingNetworks(context, bestNetwork, true)
            if (AutoVpnManager.isAutopilotEnabled(context) && AutoVpnManager.isOnHomeWifi(context)) {
                // On home Wi-Fi with the VPN up: let Auto-Pilot evaluate a disconnect and wait for it
                Log.i("AutoVpnManager", "onScreenWakeup: Device on Home Wi-Fi while VPN active; evaluating Auto-Pilot disconnect")
                AutoVpnManager.evaluate(context, true)
                // A timeout gives null here and is not treated as an error.
                withTimeoutOrNull(4000L) {
                    autoPilotDisconnect()
                }
            } else {
                // Give the underlying-network update a bounded time to finish
                withTimeoutOrNull(2500L) {
                    autoPilotReconnect(networkUpdate)
                }
            }
        } else if (!AutoVpnManager.manualDisconnect && !AutoVpnManager.internalRestart) {
            AutoVpnManager.failureCount = 0
            // A missing flag means no manual reconnect.
            val shouldReconnect = context.getSharedPreferences("vpn_prefs", Context.MODE_PRIVATE).getBoolean("was_vpn_connected", false)
            if (AutoVpnManager.isAutopilotEnabled(context)) {
                val recoveryLock = AutoVpnManager.acquireWakeLock(context, "IntrepidVPN:ScreenWakeRecovery", 6000L)
                // The releaser takes over the new lock; this function does not release it.
                AutoVpnManager.reEvaluateNow(context, WakeLockReleaser(recoveryLock, 2))
            } else if (shouldReconnect && VpnService.prepare(context) == null) {
                if (AutoVpnManager.hasNonVpnNetwork(context)) {
                    val wakeLock = AutoVpnManager.acquireWakeLock(context, "IntrepidVPN:ManualWakeRecovery", 6000L)
                    try {
                        AutoVpnManager.checkVpnConnectionSuspend(context)
                    } finally {
                        AutoVpnManager.releaseWakeLock(wakeLock)
                    }
                }
            }
        }
    } catch (e: Throwable) {
        Log.w("AutoVpnManager", "onScreenWakeup error: ${e.message}")
    } finally {
        AutoVpnManager.releaseWakeLock(wakeLock)
    }
}
