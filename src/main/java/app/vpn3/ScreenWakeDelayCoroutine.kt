/*
 * Waits 1.2 seconds, runs a non-immediate evaluation, then drains pending callbacks even on error
 * or cancellation.
 */
package app.vpn3

import android.content.Context
import kotlinx.coroutines.delay

internal suspend fun screenWakeDelay(context: Context) {
    try {
        delay(1200L)
        AutoVpnManager.runEvaluation(context, immediate = false)
    } finally {
        AutoVpnManager.drainPendingCallbacks()
    }
}
