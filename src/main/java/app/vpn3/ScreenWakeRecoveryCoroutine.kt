/*
 * Runs an immediate evaluation, then drains pending callbacks even if it fails.
 */
package app.vpn3

import android.content.Context

internal suspend fun screenWakeRecovery(context: Context) {
    try {
        AutoVpnManager.runEvaluation(context, immediate = true)
    } finally {
        AutoVpnManager.drainPendingCallbacks()
    }
}
