/*
 * After an optional delay, runs the VPN connection check only when autopilot is off and no manual
 * disconnect or internal restart is flagged; the wake lock is released on every exit.
 */
package app.vpn3

import android.content.Context
import android.os.PowerManager
import app.vpn2.VpnUtils
import kotlinx.coroutines.delay

private suspend inline fun wakeLockDelayTask(initialDelay: Long, context: Context, wakeLock: PowerManager.WakeLock) {
    try {
        if (initialDelay > 0) {
            delay(initialDelay)
        }
        if (!AutoVpnManager.isAutopilotEnabled(context) && !AutoVpnManager.manualDisconnect && !AutoVpnManager.internalRestart) {
            // The check is skipped when the VPN is already active or no non-VPN network exists.
            if (VpnUtils.isVpnActive(context) || !AutoVpnManager.hasNonVpnNetwork(context)) {
                return
            }
            AutoVpnManager.checkVpnConnectionSuspend(context)
        }
    } finally {
        AutoVpnManager.releaseWakeLock(wakeLock)
    }
}
