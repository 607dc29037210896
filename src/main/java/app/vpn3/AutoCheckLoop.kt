/*
 * Re-runs the autopilot evaluation at 0, 1.5 and 3.5 s while autopilot stays on and no manual
 * disconnect is set, and drains pending callbacks on every exit.
 */
package app.vpn3

import android.content.Context
import app.vpn2.VpnUtils
import kotlinx.coroutines.delay

private suspend inline fun autoCheckLoop(context: Context) {
    try {
        AutoVpnManager.runEvaluation(context, true)
        if (AutoVpnManager.isAutopilotEnabled(context) && !AutoVpnManager.manualDisconnect) {
            delay(1500L)
            AutoVpnManager.runEvaluation(context, true)
        }
        if (AutoVpnManager.isAutopilotEnabled(context) && !AutoVpnManager.manualDisconnect && !AutoVpnManager.isOnHomeWifi(context)) {
            if (VpnUtils.isVpnActive(context)) {
                // Off home Wi-Fi, an already active VPN ends the loop before the third pass.
                return
            }
            delay(2000L)
            AutoVpnManager.runEvaluation(context, true)
        }
    } finally {
        AutoVpnManager.drainPendingCallbacks()
    }
}
