/*
 * Checks the VPN connection only when a non-VPN network exists, then releases the passed wake
 * lock. The class offers the same work as a suspending function of a CoroutineScope, ignoring the
 * scope.
 */
package app.vpn3

import android.content.Context
import android.os.PowerManager
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation

internal suspend fun manualWakeRecovery(context: Context, wakeLock: PowerManager.WakeLock?) {
    try {
        if (AutoVpnManager.hasNonVpnNetwork(context)) {
            AutoVpnManager.checkVpnConnectionSuspend(context)
        }
    } finally {
        // In finally so the lock is released even when the check throws or is cancelled.
        AutoVpnManager.releaseWakeLock(wakeLock)
    }
}

class ManualWakeRecoveryCoroutine(
    private val context: Context,
    private val wakeLock: PowerManager.WakeLock?,
    continuation: Continuation<*>?
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = manualWakeRecovery(context, wakeLock)
}
