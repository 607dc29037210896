package app.vpn3

import android.content.Context
import android.os.PowerManager

/**
 * The check is skipped without a non-VPN network. The lock is released either way.
 */
internal suspend fun manualWakeRecovery(context: Context, wakeLock: PowerManager.WakeLock?) {
    try {
        if (AutoVpnManager.hasNonVpnNetwork(context)) {
            AutoVpnManager.checkVpnConnectionSuspend(context)
        }
    } finally {
        AutoVpnManager.releaseWakeLock(wakeLock)
    }
}
