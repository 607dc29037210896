/*
 * Waits 2.5 seconds if no non-VPN network exists, then checks the VPN when it is down, a network
 * exists and no manual disconnect or restart is flagged; the releaser always runs.
 */
package app.vpn3

import android.content.Context
import app.vpn2.VpnUtils
import kotlinx.coroutines.delay

internal suspend fun wakeLockRelease(context: Context, wakeLockReleaser: () -> Unit) {
    try {
        if (!AutoVpnManager.hasNonVpnNetwork(context)) {
            delay(2500L)
        }
        if (!AutoVpnManager.manualDisconnect && !AutoVpnManager.internalRestart) {
            if (!VpnUtils.isVpnActive(context) && AutoVpnManager.hasNonVpnNetwork(context)) {
                AutoVpnManager.checkVpnConnectionSuspend(context)
            }
        }
    } finally {
        wakeLockReleaser()
    }
}
